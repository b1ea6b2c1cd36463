/*
 * Shows one found radio as a selectable card with a logo, its name, a summary line, its reasons,
 * sample tracks, a listen label and a per-radio "More" menu. RadioItem looks the radio's id up in
 * the catalogue. It then passes CarteRadioTrouvee whether a station was found and a listen
 * callback, and the card hands that callback to the selectionnable modifier as onOuvrir. The
 * checked state comes from whether the id is in selection.ids, and it sets both the card colours
 * and its test tag. The menu keeps its own remembered open flag and clears it before opening
 * either link.
 */
package fr.talraria.aceradios.ui.trouver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.ExempleRadio
import fr.talraria.aceradios.coeur.RadioTrouvee
import fr.talraria.aceradios.coeur.TrouverRadio
import fr.talraria.aceradios.ui.BoutonMenuObjet
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Selection
import fr.talraria.aceradios.ui.Telecommande
import fr.talraria.aceradios.ui.couleurCochee
import fr.talraria.aceradios.ui.ouvrirLien
import fr.talraria.aceradios.ui.selectionnable

/** Carte d'une radio trouvée (titre, méta, pourquoi, exemples de morceaux). */
@Composable
internal fun CarteRadioTrouvee(
    r: RadioTrouvee,
    groupe: String?,
    ecouteDisponible: Boolean,
    ecouter: () -> Unit,
    selection: Selection<String>,
) {
    // Recomputed on every recomposition from the shared selection, so checking or unchecking
    // elsewhere updates this card's colours and test tag.
    val cochee = r.id in selection.ids
    // The same size is used for the clipped box and the image inside it, so the logo fills exactly
    // the rounded square.
    val taille = 56.dp
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .selectionnable(selection, key = r.id, onOuvrir = ecouter)
                .testTag(if (cochee) "radio-cochee" else "radio-trouvee"),
        colors = couleurCochee(cochee),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Logo de taille fixe, ajusté (Fit) dans un carré aux coins arrondis.
            Box(
                modifier = Modifier
                    .size(taille)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no logo the empty box still takes up 56 dp, so the text column starts at
                // the same spot whatever the logo state.
                if (r.logo != null) {
                    AsyncImage(
                        model = r.logo,
                        contentDescription = null,
                        modifier = Modifier.size(taille),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // weight(1f) gives the text column whatever width the logo and the menu button leave
            // over.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Long names are cut at two lines with an ellipsis so every card keeps a bounded
                // height.
                Text(r.nom, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Le groupe n'est affiché que s'il est renseigné.
                val meta =
                    listOfNotNull(
                        groupe?.takeIf { it.isNotBlank() },
                        "pertinence ${r.score}/100",
                        "${r.passages} passages",
                    ).joinToString(" · ")
                // For example, groupe "Rock", score 87 and passages 412 give "Rock · pertinence
                // 87/100 · 412 passages". A null or blank groupe is dropped, giving "pertinence
                // 87/100 · 412 passages".
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // « Pourquoi » : pourquoi la radio est pertinente.
                r.pourquoi.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
                // Exemples de morceaux joués.
                r.exemples.forEach { e -> ExempleUi(e) }
                // This label is plain text with no click handler of its own; listening is started
                // through the card's onOuvrir callback. When no listening is available it reads
                // "Radio absente du catalogue" instead.
                Text(
                    if (ecouteDisponible) "▶ Écouter" else "Radio absente du catalogue",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Menu « Plus pour cette radio ».
            MenuRadioTrouvee(r.id)
        }
    }
}

/**
 * Draws one sample-track row: a small cover followed by a single text label.
 */
@Composable
private fun ExempleUi(e: ExempleRadio) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pochette recadrée (Crop) dans un carré de 32 dp.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Without a cover the 32 dp box stays empty but still holds its place, so the labels
            // line up.
            if (e.pochette != null) {
                AsyncImage(
                    model = e.pochette,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Blank artist or title parts are filtered out before joining. Artist "A", title "B" and
        // year 1999 give "A — B (1999)". Artist "A" with a blank title and no year gives "A". If
        // both parts are blank and the year is 1999, the result is " (1999)" with a leading space.
        val libelle = listOf(e.artiste, e.titre).filter { it.isNotBlank() }.joinToString(" — ") + (e.annee?.let { " ($it)" } ?: "")
        Text(libelle, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Menu « Plus » d'une radio trouvée : deux entrées qui ouvrent le lien de classement et le
 * lien du mur de la radio.
 */
@Composable
private fun MenuRadioTrouvee(id: String) {
    // The context is read during composition so the onClick lambdas below can open links with it.
    val contexte = LocalContext.current
    // This flag is remembered per menu instance and survives recomposition; opening one card's
    // menu leaves the others closed.
    var ouvert by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The button only sets the flag to true; the DropdownMenu below reads the same flag to
        // show itself.
        BoutonMenuObjet("Plus pour cette radio", false, ouvrir = { ouvert = true }, tag = "menu-radio")
        DropdownMenu(
            expanded = ouvert,
            onDismissRequest = { ouvert = false },
            modifier = Modifier.testTag("menu-objet"),
        ) {
            // The menu is closed before the link opens, so it is not still showing when the user
            // comes back.
            DropdownMenuItem(
                text = { Text("Autres radios du même type") },
                onClick = {
                    ouvert = false
                    contexte.ouvrirLien(TrouverRadio.lienClassement(id))
                },
                modifier = Modifier.testTag("menu-stats-classement"),
            )
            // Under the label "Statistiques", this item opens the radio's wall link rather than
            // the ranking link.
            DropdownMenuItem(
                text = { Text("Statistiques") },
                onClick = {
                    ouvert = false
                    contexte.ouvrirLien(TrouverRadio.lienMur(id))
                },
                modifier = Modifier.testTag("menu-stats-mur"),
            )
        }
    }
}

/**
 * La carte d'une radio trouvée, reliée au catalogue : l'écoute n'est offerte que pour une station
 * du catalogue.
 */
@Composable
internal fun RadioItem(
    r: RadioTrouvee,
    catalogue: Catalogue?,
    telecommande: Telecommande,
    modele: RadiosViewModel,
    selection: Selection<String>,
) {
    // station is null both when no catalogue is loaded yet and when the catalogue has no station
    // with this id.
    val station = catalogue?.station(r.id)
    // Whether a station was found becomes ecouteDisponible. The callback checks station again, so
    // with no station a tap does nothing.
    CarteRadioTrouvee(r, r.groupe, station != null, {
        if (station != null) {
            // The station is marked as highlighted in the view model before the remote control is
            // asked to play it.
            modele.enEvidence.value = station.id
            telecommande.ecouter(station)
        }
    }, selection)
}
