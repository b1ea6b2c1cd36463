/*
 * Two composables show the same radio filters, a full side panel and a compact strip of chips, and
 * neither keeps any state of its own. Each control reads the current Filtres and, on a click,
 * passes a copy with one field changed to changer, so the caller must store that copy and
 * recompose with it. Both share ChoixType for the type choice and ask OuvertureRadios for the
 * proposed groups and the highlighted group. Only the panel also shows the catalogue's size, date,
 * loading state and error, and offers a refresh action.
 */
package fr.talraria.aceradios.ui.radios

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.OuvertureRadios
import fr.talraria.aceradios.coeur.TypeFiltre
import fr.talraria.aceradios.donnees.EtatCatalogue
import fr.talraria.aceradios.ui.VueGrille
import fr.talraria.aceradios.ui.annuaire.EntreeAnnuaire
import fr.talraria.aceradios.ui.formaterDate

/**
 * The order of these pairs sets each segment's index and so its edge shape. Each label is also
 * part of the test tag, for example "type-Directs".
 */
private val TYPES = listOf(
    TypeFiltre.TOUS to "Tous",
    TypeFiltre.DIRECTS to "Directs",
    TypeFiltre.WEBRADIOS to "Webradios",
)

/**
 * A segment is selected when its type equals f.type. A click emits a copy with only the type
 * replaced, even when that segment is already selected.
 */
@Composable
private fun ChoixType(f: Filtres, changer: (Filtres) -> Unit, modifier: Modifier = Modifier) {
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        TYPES.forEachIndexed { index, (type, libelle) ->
            SegmentedButton(
                selected = f.type == type,
                onClick = { changer(f.copy(type = type)) },
                shape = SegmentedButtonDefaults.itemShape(index, TYPES.size),
                label = { Text(libelle) },
                modifier = Modifier.testTag("type-$libelle"),
            )
        }
    }
}

/** Panneau de filtres : type, bascule « masquer les muettes », groupes et état du catalogue. */
@Composable
fun PanneauFiltresRadios(
    c: Catalogue, etat: EtatCatalogue, vue: VueGrille,
    f: Filtres, changer: (Filtres) -> Unit, actualiser: () -> Unit,
) {
    // The scroll modifier comes before the padding, so the 12 dp inset scrolls with the content
    // instead of staying fixed around it.
    Column(Modifier.fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp)) {
        Text("Type", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp))
        ChoixType(f, changer, Modifier.fillMaxWidth())
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the label take all the remaining width, which pushes the Switch to
            // the right edge.
            Text("Masquer les muettes", modifier = Modifier.weight(1f))
            Switch(
                checked = f.sansMuettes,
                onCheckedChange = { changer(f.copy(sansMuettes = it)) },
                modifier = Modifier.testTag("masquer-muettes"),
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Text("Groupes", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(start = 12.dp, top = 8.dp, bottom = 4.dp))
        // The highlight is compared against the key returned by groupeAffiche(f), not against
        // f.groupe itself. The directory entry below is the exception, since it tests f.groupe
        // directly.
        val courant = OuvertureRadios.groupeAffiche(f)
        // A click sets groupe to that group's cle. The badge shows the count carried by the group.
        for (g in OuvertureRadios.groupesProposes(vue.groupes)) {
            NavigationDrawerItem(
                label = { Text(g.libelle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                selected = courant == g.cle,
                onClick = { changer(f.copy(groupe = g.cle)) },
                badge = { Text("${g.nombre}") },
                modifier = Modifier.height(44.dp).testTag("groupe-${g.cle}"),
            )
        }
        // The directory uses the fixed key "icecast-complet". Leaving it puts groupe back to
        // "tout", whatever group was chosen before.
        EntreeAnnuaire(
            selectionnee = f.groupe == "icecast-complet",
            choisir = { changer(f.copy(groupe = "icecast-complet")) },
            quitter = { changer(f.copy(groupe = "tout")) },
        )

        HorizontalDivider(Modifier.padding(vertical = 8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // This is the size of the whole catalogue's station list, not the number of
                // stations left after filtering.
                Text("${c.stations.size} stations", style = MaterialTheme.typography.bodySmall)
                // The "(page du site)" suffix is added only when etat.origine is exactly "page".
                Text(
                    "Catalogue du ${formaterDate(c.genereLe)}" + if (etat.origine == "page") " (page du site)" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // While loading is in progress, the spinner takes the refresh button's place, so
            // actualiser cannot be triggered again until chargement turns false.
            if (etat.chargement) {
                CircularProgressIndicator(Modifier.size(24.dp).padding(4.dp), strokeWidth = 2.dp)
            } else {
                IconButton(onClick = actualiser) { Icon(Icons.Filled.Refresh, contentDescription = "Actualiser") }
            }
        }
        // The error line appears only when etat.erreur is not null. It is shown beneath the status
        // row, which stays visible.
        etat.erreur?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(12.dp)) }
    }
}

/** Bandeau de puces : groupes + type + « masquer les muettes ». */
@Composable
fun PucesFiltresRadios(vue: VueGrille, f: Filtres, changer: (Filtres) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val courant = OuvertureRadios.groupeAffiche(f)
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // LazyRow rejects duplicate keys, so every group's cle must be unique and must also
            // differ from "annuaire", the key of the item after it.
            items(OuvertureRadios.groupesProposes(vue.groupes), key = { it.cle }) { g ->
                FilterChip(
                    selected = courant == g.cle,
                    onClick = { changer(f.copy(groupe = g.cle)) },
                    label = { Text("${g.libelle} · ${g.nombre}") },
                    modifier = Modifier.testTag("groupe-${g.cle}"),
                )
            }
            item(key = "annuaire") {
                FilterChip(
                    selected = f.groupe == "icecast-complet",
                    onClick = {
                        changer(if (f.groupe == "icecast-complet") f.copy(groupe = "tout") else f.copy(groupe = "icecast-complet"))
                    },
                    label = { Text("Annuaire") },
                    trailingIcon = { Icon(Icons.Filled.Public, contentDescription = null, Modifier.size(16.dp)) },
                    modifier = Modifier.testTag("groupe-annuaire"),
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the segmented row whatever width the chip next to it leaves over.
            ChoixType(f, changer, Modifier.weight(1f))
            // Each click sends the opposite of the current sansMuettes value, the same field the
            // panel's Switch sets.
            FilterChip(
                selected = f.sansMuettes,
                onClick = { changer(f.copy(sansMuettes = !f.sansMuettes)) },
                label = { Text("Masquer les muettes") },
                modifier = Modifier.testTag("masquer-muettes"),
            )
        }
    }
}
