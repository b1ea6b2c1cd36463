/*
 * Builds the "other titles" section of a title sheet as a row of selectable chips, one per source,
 * and shows the selected list below it. The public composable collects same-performer plays from
 * ready diffusions, and author and producer data from ready links whose block state is OK. It then
 * hands the chosen ListeAutres to the private list renderer. The selection is an index saved per
 * artist and title pair, and it is clamped because the number of chips can change between
 * recompositions.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.EtatBloc
import fr.talraria.aceradios.coeur.Morceaux

/**
 * Bloc « Autres titres » d'une fiche titre :
 * - morceaux du **même interprète** diffusés sur nos stations,
 * - **auteur** et **producteur** liés via MusicBrainz, avec leurs titres diffusés
 *   sur nos radios.
 *
 * Une puce par rubrique ; la rubrique choisie est affichée en dessous.
 */
@Composable
fun BlocAutresTitresUi(titre: EtatFicheTitre, catalogue: Catalogue?) {
    val memeArtiste = (titre.diffusions as? Charge.Pret)?.valeur
    val liensOk = (titre.liens as? Charge.Pret)?.valeur?.takeIf { it.etat == EtatBloc.OK }

    // The order sets the chip indices: same performer first, only when it has entries, then
    // author, then producer. Author and producer are added even with an empty surNosRadios, so
    // their chip can read "· 0".
    val autres = buildList {
        memeArtiste?.let { d ->
            if (d.memeArtiste.isNotEmpty()) add(
                ListeAutres("Même interprète", d.memeArtiste, d.stations, null)
            )
        }
        liensOk?.auteur?.let { a ->
            val role = Morceaux.ROLES[a.role] ?: a.role
            add(ListeAutres("${a.nom} (${role.lowercase()})", a.surNosRadios, emptyMap(), a))
        }
        liensOk?.producteur?.let { p ->
            add(ListeAutres("${p.nom} (production)", p.surNosRadios, emptyMap(), p))
        }
    }
    // Keyed on artist and title, so opening another title resets the selection to the first chip.
    // rememberSaveable keeps the selection across configuration changes.
    val choix = rememberSaveable(titre.artiste, titre.titre) { mutableIntStateOf(0) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (autres.isNotEmpty()) {
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                autres.forEachIndexed { i, a ->
                    FilterChip(
                        selected = choix.intValue == i,
                        onClick = { choix.intValue = i },
                        label = { Text("${a.libelle} · ${a.surNosRadios.size}") },
                    )
                }
            }
            // A saved index can outlive the chips it pointed to. For example, index 2 saved when
            // only one chip now exists is clamped to 0.
            ListeAutresTitres(autres[choix.intValue.coerceIn(0, autres.lastIndex)], catalogue)
        } else if ((titre.diffusions as? Charge.Pret)?.valeur != null &&
            titre.liens !is Charge.EnCours) {
            // Shown only once diffusions are ready and links are no longer loading, so the message
            // does not appear while links could still add chips.
            Text("Aucun autre titre connu.", style = MaterialTheme.typography.bodyMedium)
        }
        // Covers links that are loading, failed, or ready with a non-OK state. EtatDuBloc shows
        // that state and offers a retry through titre.reessayerLiens.
        if (liensOk == null) {
            EtatDuBloc(titre.liens, titre::reessayerLiens) {}
        }
    }
}

/** Titres d'une rubrique diffusés sur nos radios, puis les liens MusicBrainz de la personne. */
@Composable
private fun ListeAutresTitres(autres: ListeAutres, catalogue: Catalogue?) {
    val uriHandler = LocalUriHandler.current
    if (autres.surNosRadios.isNotEmpty()) {
        Text("Sur nos radios ces 30 jours", style = MaterialTheme.typography.titleSmall)
    }
    autres.surNosRadios.forEach { e ->
        val stLocale = autres.stations[e.station]
        // The station name comes from the list's own station map, then the catalogue, then the raw
        // id. Author and producer lists pass an empty map, so they depend on the catalogue.
        val nomStation = stLocale?.nom ?: catalogue?.station(e.station)?.nom ?: e.station
        CarteTitre(
            artiste = e.artiste,
            titre = e.titre,
            pochette = e.pochette,
            sousTitre = listOf(
                e.artiste,
                if (e.fois > 1) "${e.fois}×" else "",
                nomStation,
            ).filter { it.isNotBlank() }.joinToString(" · "),
            id = e.station,
            surClic = { Navigation.ouvrir(Destination.ficheTitre(e.artiste, e.titre)) },
        )
    }
    // Same-performer lists carry no person, so nothing follows their plays.
    val p = autres.personne ?: return
    if (p.autres.isNotEmpty()) {
        Text("Autres titres sur MusicBrainz", style = MaterialTheme.typography.titleSmall)
        // Producers link to MusicBrainz recording pages, and every other role links to work pages.
        val type = if (p.role == "producteurs") "recording" else "work"
        @OptIn(ExperimentalLayoutApi::class)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            p.autres.forEach { w ->
                AssistChip(
                    onClick = { uriHandler.openUri("https://musicbrainz.org/$type/${w.mbid}") },
                    label = { Text(w.titre) },
                )
            }
        }
    }
    // The person's artist link is shown even when they have no other titles.
    AssistChip(
        onClick = { uriHandler.openUri("https://musicbrainz.org/artist/${p.mbid}") },
        label = { Text("${p.nom} sur MusicBrainz") },
    )
}
