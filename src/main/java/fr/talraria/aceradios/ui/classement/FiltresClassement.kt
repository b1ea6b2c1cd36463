/*
 * Renders the ranking filter row and turns each tap into a new FiltreClassement passed to changer.
 * The composable keeps no copy of the filter, so the caller must pass the new value back as f for
 * the chips to show it. The period and musical chips build the new value with copy. The group and
 * station selectors go through ChoixCatalogue, which holds only its own menu-open flag and reports
 * an id, or null for its « all » entry.
 */
package fr.talraria.aceradios.ui.classement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.FiltreClassement
import fr.talraria.aceradios.coeur.PeriodeClassement

/** Rangée de filtres Material 3 : période + groupe + station + musicales. */
@Composable
fun FiltresClassement(
    f: FiltreClassement,
    c: Catalogue?,
    changer: (FiltreClassement) -> Unit,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // One chip per period; tapping the chip already selected sends the same period again, so
        // the period can be changed but never cleared.
        PeriodeClassement.entries.forEach { p ->
            FilterChip(
                selected = f.periode == p,
                onClick = { changer(f.copy(periode = p)) },
                label = { PeriodeLabel(p) },
            )
        }
        // Without a catalogue the group and station selectors are left out, while the period and
        // musical chips still show.
        if (c != null) {
            ChoixCatalogue(
                toutes = "Tous les groupes",
                choisi = f.groupe?.let { c.libelleGroupe(it) },
                choix = c.groupes.entries.map { it.key to it.value },
                choisir = { changer(f.avecGroupe(it)) },
            )
            // Only the first 300 stations by name are listed, so a stored station outside them
            // still shows on the chip, as its name or its raw ID, but is absent from the menu.
            ChoixCatalogue(
                toutes = "Toutes les stations",
                // Repli sur l'ID stocké si la station est inconnue du catalogue.
                choisi = f.station?.let { s -> c.station(s)?.nom ?: s },
                choix = c.stations.sortedBy { it.nom }
                    .take(300).map { it.id to it.nom },
                choisir = { changer(f.avecStation(it)) },
            )
        }
        // Flips musicales, for example from false to true, and keeps every other field of f.
        FilterChip(
            selected = f.musicales,
            onClick = { changer(f.copy(musicales = !f.musicales)) },
            label = { MusicalesLabel() },
        )
    }
}

/** Sélecteur catalogue (Material 3 : [FilterChip] + menu déroulant). */
@Composable
private fun ChoixCatalogue(
    toutes: String,
    choisi: String?,
    choix: List<Pair<String, String>>,
    choisir: (String?) -> Unit,
) {
    // Each selector keeps its own open flag through remember; only a dismissal or a pick resets
    // it.
    var ouvert by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the chip.
    Box {
        // The chip is lit whenever a value is chosen; a tap only opens the menu and never clears
        // the choice.
        FilterChip(
            selected = choisi != null,
            onClick = { ouvert = true },
            label = { Text(choisi ?: toutes, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        )
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            // Picking the « all » entry sends null to choisir.
            DropdownMenuItem(
                text = { ToutesLabel(toutes) },
                onClick = {
                    ouvert = false
                    choisir(null)
                },
            )
            // Each pair is (id, label): the label is shown, and the id is what choisir receives
            // after the menu closes.
            for ((id, libelle) in choix) {
                DropdownMenuItem(
                    text = { LibelleLabel(libelle) },
                    onClick = {
                        ouvert = false
                        choisir(id)
                    },
                )
            }
        }
    }
}

/** Libellé de la puce d'une période. */
@Composable
private fun PeriodeLabel(p: PeriodeClassement) = Text(p.libelle)

/** Libellé de la puce « titres musicaux seulement ». */
@Composable
private fun MusicalesLabel() = Text("Musicales")

/** Entrée « tous » d'un sélecteur. */
@Composable
private fun ToutesLabel(toutes: String) = Text(toutes)

/** Entrée d'un sélecteur : un groupe ou une station, sur une ligne. */
@Composable
private fun LibelleLabel(libelle: String) = Text(libelle, maxLines = 1, overflow = TextOverflow.Ellipsis)
