/*
 * Renders the paged history of played titles for a station, a period, a search and a liked-only
 * flag. `HistoriqueViewModel` holds the filter, the `dernier` value and the paged rows, and
 * `RadiosViewModel` supplies the liked and favourite sets. Filter chips sit above a divider, then
 * an optional empty-state message, then a `LazyColumn` keyed per row variant. `ChoixStation` and
 * `VideHistoriqueAffichage` only report the user's choice through callbacks, so the filter itself
 * changes inside the view models. `LigneHistorique` turns one title into a card with a subtitle
 * and a partial info request.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.paging.compose.collectAsLazyPagingItems
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.FiltreHistorique
import fr.talraria.aceradios.coeur.LigneEcranHistorique
import fr.talraria.aceradios.coeur.OfficielsHistorique
import fr.talraria.aceradios.coeur.ParcoursHistorique
import fr.talraria.aceradios.coeur.PeriodeHistorique
import fr.talraria.aceradios.coeur.PeriodesHistorique
import fr.talraria.aceradios.donnees.TitreLocal
import java.time.Instant

// Historique des titres diffusés, filtrable par station, période, recherche
// et titres aimés ; la liste est paginée.
@Composable
fun EcranHistorique(modele: RadiosViewModel, catalogue: Catalogue?, stationInitiale: String?, ouvrirStation: (String?) -> Unit, retour: () -> Unit) {
    // Obtained from the current ViewModelStoreOwner, so it is shared across recompositions and
    // kept apart from `modele`.
    val historique = viewModel<HistoriqueViewModel>()
    // Applique le filtre initial à l'ouverture, puis à chaque changement de station initiale.
    LaunchedEffect(stationInitiale) { historique.ouvrir(ParcoursHistorique.lire(stationInitiale)) }
    // Each `collectAsStateWithLifecycle` stops collecting while the lifecycle is below STARTED and
    // resumes from the latest value.
    val filtre by historique.filtre.collectAsStateWithLifecycle()
    val dernier by historique.dernier.collectAsStateWithLifecycle()
    val lignes = historique.lignes.collectAsLazyPagingItems()
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    val favoris by modele.favoris.collectAsStateWithLifecycle()

    // The top bar shows the filter state, and the content is inset by the Scaffold's paddings so
    // it never sits under the bar.
    Scaffold(
        topBar = { BarreHistorique(filtre, catalogue, retour) },
    ) { marges ->
        Box(Modifier.padding(marges).fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // The filter chips wrap onto further lines when the width runs out, spaced 8dp
                // apart.
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    ChoixsHistorique(historique, filtre, catalogue, favoris)
                }
                HorizontalDivider(Modifier.padding(top = 4.dp))
                // Message propre aux filtres posés quand aucune ligne n'est disponible.
                if (lignes.itemCount == 0) {
                    // This is the catalogue name when one is found and the raw id otherwise, and
                    // null when no station is filtered. For example, an id "x" missing from the
                    // catalogue displays as "x". `itemCount` is also zero before the first page
                    // arrives, so this message can show during the first load.
                    val station = filtre.station?.let { catalogue?.station(it)?.nom ?: it }
                    VideHistoriqueAffichage(filtre, dernier, station) { historique.choisirPeriode(it) }
                }
                // Ensemble des clés aimées, recalculé seulement quand les aimés changent.
                val aimesCles = remember(aimes) { aimes.map { it.cle }.toSet() }
                // `peek` : le calcul des clés ne déclenche pas à lui seul de chargement de page.
                LazyColumn(Modifier.fillMaxSize()) {
                    // Une ligne = un jour, un titre ou un bloc d'officiels ; la clé reprend
                    // l'identité de chaque variante.
                    items(lignes.itemCount, key = { index ->
                        when (val ligne = lignes.peek(index)) {
                            is LigneEcranHistorique.Jour -> "j${ligne.jour}"
                            is LigneEcranHistorique.Element<*> -> "t${(ligne.valeur as TitreLocal).num}"
                            is LigneEcranHistorique.Officiels -> "o${ligne.lignes.first().debut}"
                            // Null means the row is not loaded yet, so the index serves as a key.
                            // The prefixes keep keys of different variants from colliding.
                            // `Element` rows must hold a `TitreLocal`, otherwise the cast throws,
                            // and `Officiels` rows need at least one line, otherwise `first()`
                            // throws.
                            null -> "i$index"
                        }
                    }) { index ->
                        ContenuLigneHistorique(index, lignes, catalogue, aimesCles, modele, ouvrirStation, filtre)
                    }
                }
            }
        }
    }
}

// Sélecteur de station, avec les favoris en tête.
@Composable
internal fun ChoixStation(filtre: FiltreHistorique, catalogue: Catalogue?, favoris: Set<String>, choisir: (String?) -> Unit) {
    // Local to this chip, and reset to false both on dismiss and after any choice.
    var ouvert by remember { mutableStateOf(false) }
    Box {
        // Marked selected only while a station filter is set.
        FilterChip(
            selected = filtre.station != null,
            onClick = { ouvert = true },
            label = {
                Text(
                    filtre.station?.let { catalogue?.station(it)?.nom ?: it } ?: "Toutes les stations",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
        // Passing null clears the station filter. `sortedBy` on a Boolean puts favourites (false)
        // first and is stable, so catalogue order is kept within each group. The 300-item cap
        // applies after sorting, so favourites are cut last.
        DropdownMenu(expanded = ouvert, onDismissRequest = { ouvert = false }) {
            DropdownMenuItem(
                text = { Text("Toutes les stations") },
                onClick = {
                    ouvert = false
                    choisir(null)
                },
            )
            (catalogue?.stations ?: emptyList())
                .sortedBy { it.id !in favoris }
                .take(300)
                .forEach { station ->
                    DropdownMenuItem(
                        text = { Text(station.nom) },
                        onClick = {
                            ouvert = false
                            choisir(station.id)
                        },
                    )
                }
        }
    }
}

/**
 * Day header drawn in the primary colour with the titleSmall style.
 */
@Composable
internal fun EnTeteJour(texte: String) = Text(
    texte,
    Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
    color = MaterialTheme.colorScheme.primary,
    style = MaterialTheme.typography.titleSmall,
)

@Composable
// Message du vide, avec un bouton vers la période proposée quand seuls la station
// et la période filtrent.
private fun VideHistoriqueAffichage(filtre: FiltreHistorique, dernier: Long?, station: String?, choisirPeriode: (PeriodeHistorique) -> Unit) {
    // A suggestion is sought only without a search text and without liked-only. The current time
    // is passed in epoch seconds (milliseconds / 1000).
    val vide = if (filtre.recherche.isEmpty() && !filtre.aimesSeulement)
        PeriodesHistorique.pourVide(station, filtre.periode, dernier, System.currentTimeMillis() / 1000)
    else null
    // Fills the remaining space and centres the message both ways.
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // The generic text is shown whenever there is no suggestion, either because other filters
        // are active or because `pourVide` returned null.
        Text(
            vide?.message ?: "Aucun titre pour ces filtres.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("historique-vide"),
        )
        // The button appears only with a suggestion and hands its target period to the caller.
        if (vide != null) {
            Button(
                onClick = { choisirPeriode(vide.cible) },
                modifier = Modifier.padding(top = 12.dp).testTag("historique-vide-bouton"),
            ) { Text(vide.libelleBouton) }
        }
    }
}

/**
 * `debut` is in epoch seconds, as `Instant.ofEpochSecond` shows, and serves both for the time
 * shown and as `releve`.
 */
@Composable
internal fun LigneHistorique(
    artiste: String, titre: String, station: String, nomStation: String, debut: Long,
    pochette: String?, methode: String?, origine: String?,
    estAime: Boolean, onAimer: () -> Unit, onOuvrirStation: () -> Unit,
) {
    // `listOfNotNull` drops a null origin label, and `filter` drops blank parts such as an empty
    // station name. For example, artist "A", an empty station name and no origin give "A · "
    // followed by the formatted time.
    val sousTitre = listOfNotNull(
        artiste,
        nomStation,
        OfficielsHistorique.etiquetteOrigine(origine),
        formaterHeure(Instant.ofEpochSecond(debut)),
    ).filter { it.isNotBlank() }.joinToString(" · ")
    // Tapping the like control calls `onAimer`, and tapping the card calls `onOuvrirStation`.
    CarteTitre(
        artiste, titre, Modifier.padding(horizontal = 12.dp, vertical = 3.dp),
        pochette = pochette, sousTitre = sousTitre, aime = estAime,
        surAime = onAimer, surClic = onOuvrirStation,
        // Fiche partielle : l'historique ne fournit que l'identité du titre (station, origine, heure).
        infos = DemandeInfos(
            artiste = artiste, titre = titre, stationId = station, pochette = pochette,
            methode = methode, origine = origine, releve = debut,
        ),
    )
}
