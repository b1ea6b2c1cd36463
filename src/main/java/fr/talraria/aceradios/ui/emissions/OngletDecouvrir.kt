/*
 * Builds the Discover tab of the programme catalogue. It waits for the catalogue held by
 * radios.catalogueEmissions and offers a retry while it is absent. Once loaded, it filters the
 * catalogue by search text, genre and station through DecouverteEmissions and shows the result as
 * a paged grid of cards. Filter state lives in OngletDecouvrir as saveable values, and PucesThemes
 * and FiltreStation only report choices back through callbacks. Those callbacks also reset the
 * page count to 1. Each card shows whether its programme is already followed and passes taps to
 * ouvrirFiche or to the follow action from rememberSuivre.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.DecouverteEmissions
import fr.talraria.aceradios.coeur.emissions.EmissionProposee
import fr.talraria.aceradios.coeur.emissions.LibellesGenres
import fr.talraria.aceradios.coeur.emissions.RechercheEmissions
import fr.talraria.aceradios.coeur.emissions.Theme
import fr.talraria.aceradios.coeur.emissions.ThemesEmissions
import fr.talraria.aceradios.donnees.GraineSession
import kotlinx.coroutines.launch

/** Onglet « Découvrir » : recherche dans tout le catalogue et parcours par station ou par thème. */
@Composable
fun OngletDecouvrir(ouvrirFiche: (String) -> Unit) {
    // The suivisEmissions and catalogueEmissions flows drive recomposition through
    // collectAsStateWithLifecycle, which only collects while the lifecycle is at least started.
    val radios = LocalContext.current.radios
    val suivis by radios.suivisEmissions.suivis.collectAsStateWithLifecycle()
    val etat by radios.catalogueEmissions.etat.collectAsStateWithLifecycle()
    // rememberSaveable keeps the search text, genre, station and page count across configuration
    // changes; pages counts how many slices of the list are shown and starts at 1.
    var recherche by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf<String?>(null) }
    var station by rememberSaveable { mutableStateOf<String?>(null) }
    var pages by rememberSaveable { mutableIntStateOf(1) }
    val suivre = rememberSuivre()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, the effect runs once when the tab enters composition and only loads when no
    // catalogue is present yet; runCatching discards any failure, leaving the retry button as the
    // way to try again.
    LaunchedEffect(Unit) {
        if (etat.catalogue == null) runCatching { radios.catalogueEmissions.actualiser() }
    }
    val catalogue = etat.catalogue
    // While there is no catalogue the tab shows only a status message and returns early, so none
    // of the filtering below ever sees a null catalogue.
    if (catalogue == null) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                if (etat.chargement) "Chargement des \u00e9missions\u2026"
                else "La liste des \u00e9missions n'est pas disponible pour l'instant.",
            )
            // The retry button is hidden while loading so a second actualiser call is not started
            // during one in progress; it is launched in the composition scope, which is cancelled
            // when the tab leaves composition.
            if (!etat.chargement) {
                TextButton(onClick = { scope.launch { runCatching { radios.catalogueEmissions.actualiser() } } }, modifier = Modifier.testTag("decouvrir-reessayer")) {
                    Text("R\u00e9essayer")
                }
            }
        }
        return
    }
    // This is recomputed only when the followed list changes, and the set turns each card's
    // followed check into a lookup.
    val suivieIds = remember(suivis) { suivis.map { it.id }.toSet() }
    // Station names come from radios.catalogue, not from the programmes catalogue; the lambda
    // yields null when that catalogue is not loaded or the id is unknown.
    val nomStation = remember(radios) { { id: String -> radios.catalogue.catalogue?.station(id)?.nom } }
    // Une recherche d'au moins deux caractères porte sur tout le catalogue : le thème choisi est alors ignoré.
    val rechercheLongue = RechercheEmissions.normaliser(recherche).replace(" ", "").length >= 2
    // rechercheLongue is not a remember key, but it derives from recherche, which is, so the list
    // is rebuilt when the search crosses the two-character threshold; past it, genre is passed as
    // null while the chosen station still applies.
    val liste = remember(catalogue, recherche, genre, station) {
        DecouverteEmissions.liste(catalogue, recherche, genre.takeUnless { rechercheLongue }, station, nomStation, GraineSession.graine)
    }
    // Themes and the station list depend only on the catalogue, so changing filters does not
    // rebuild them.
    val themes = remember(catalogue) { ThemesEmissions.themes(catalogue) }
    val stations = remember(catalogue) { DecouverteEmissions.stations(catalogue, emptySet(), nomStation) }
    // page and marquer run on every recomposition without remember: page receives the number of
    // slices to show, and marquer receives suivieIds, producing the items whose suivie flag the
    // cards read.
    val emissionsPage = DecouverteEmissions.page(liste, pages)
    val emissionsPage2 = DecouverteEmissions.marquer(emissionsPage, suivieIds)
    // Retour : efface le thème et la station choisis.
    BackHandler(enabled = genre != null && !rechercheLongue) {
        genre = null
        station = null
        pages = 1
    }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = recherche,
            onValueChange = { recherche = it; pages = 1 },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("decouvrir-recherche"),
            placeholder = { Text("Rechercher une \u00e9mission") },
            leadingIcon = { Text("\uD83D\uDD0D") },
            trailingIcon = {
                if (recherche.isNotEmpty()) IconButton(onClick = { recherche = ""; pages = 1 }) { Text("×") }
            },
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // During a long search the theme chips are replaced by a label, since the chosen genre
            // is ignored; the station filter stays available in both cases.
            if (rechercheLongue) {
                val texte = "R\u00e9sultats dans tout le catalogue"
                Text(text = texte, style = MaterialTheme.typography.titleSmall, maxLines = 1, modifier = Modifier.weight(1f).padding(start = 16.dp))
            } else {
                // Choosing a theme also clears the station, not only the page count.
                PucesThemes(themes, genre, Modifier.weight(1f)) { genre = it; station = null; pages = 1 }
            }
            FiltreStation(stations.map { it.id to it.nom }, station) { station = it; pages = 1 }
        }
        // For example, 1234 results read "1 234 émissions" with a narrow space: reversed "4321"
        // splits into "432" and "1", is joined, then reversed back. Exactly one result takes the
        // singular form.
        val total =
            if (liste.isEmpty()) "Aucune \u00e9mission pour ces crit\u00e8res."
            else if (liste.size > 1) "${liste.size.toString().reverseChunked()} \u00e9missions"
            else "${liste.size.toString().reverseChunked()} \u00e9mission"
        Text(
            total,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("decouvrir-total"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        LazyVerticalGrid(
            columns = GridCells.Adaptive(168.dp),
            modifier = Modifier.fillMaxSize().testTag("liste-decouvrir"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Lazy grids require unique keys, so each programme id must appear at most once in the
            // page.
            items(emissionsPage2, key = { propose -> propose.emission.id }) { propose ->
                CarteDecouvrir(propose, nomStation, { ouvrirFiche(propose.emission.id) }, { suivre(propose.emission) })
            }
            // The extra button appears only while the shown slice is shorter than the full list
            // and shows the remaining count; with 130 results and 100 shown it reads 30. Tapping
            // it adds one slice without recomputing liste.
            if (emissionsPage2.size < liste.size) {
                // Page suivante par tranches : l'ensemble courant reste en mémoire, seul l'affichage grandit.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    TextButton(onClick = { pages += 1 }) { Text("Plus d'\u00e9missions (${(liste.size - emissionsPage2.size).toString().reverseChunked()})") }
                }
            }
        }
    }
}

/** Sépare les chiffres par milliers avec une espace fine insécable. */
private fun String.reverseChunked(): String = reversed().chunked(3).joinToString("\u202f").reversed()

/**
 * Shows a "Tous" chip followed by one chip per theme keyed by genre. Tapping the selected theme
 * chip again passes null, so it deselects exactly as "Tous" does.
 */
@Composable
private fun PucesThemes(themes: List<Theme>, choisie: String?, modifier: Modifier, choisir: (String?) -> Unit) {
    LazyRow(
        modifier = modifier.testTag("decouvrir-themes"),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "tous") {
            FilterChip(
                selected = choisie == null,
                onClick = { choisir(null) },
                label = { Text("Tous") },
            )
        }
        items(themes, key = { theme -> theme.genre }) { theme ->
            FilterChip(
                selected = choisie == theme.genre,
                onClick = { choisir(if (choisie == theme.genre) null else theme.genre) },
                label = { Text(LibellesGenres.libelle(theme.genre)) },
            )
        }
    }
}

/**
 * The card stacks the image, the name on up to two lines, then the station name and the first
 * genre's label joined by a middle dot; either part is left out when it is missing, and the line
 * is empty if both are.
 */
@Composable
private fun CarteDecouvrir(propose: EmissionProposee, nomStation: (String) -> String?, onClick: () -> Unit, suivre: () -> Unit) {
    val emission = propose.emission
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("decouvrir-${emission.id}")) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            VisuelAvecPastille(emission.image, emission.nom, 0)
            Box(Modifier.padding(top = 4.dp)) {
                TexteCarte(emission.nom, 2, true)
            }
            TexteCarte(
                listOfNotNull(
                    emission.station?.let(nomStation),
                    emission.genres.firstOrNull()?.let(LibellesGenres::libelle),
                ).joinToString(" · "),
            )
            // A followed programme shows a disabled button in place of the follow action, so
            // suivre can only be triggered for programmes not marked as followed.
            if (propose.suivie) {
                OutlinedButton(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth().testTag("suivie-${emission.id}")) {
                    Text("Suivie")
                }
            } else {
                Button(onClick = suivre, modifier = Modifier.fillMaxWidth().testTag("suivre-${emission.id}")) {
                    Text("Suivre")
                }
            }
        }
    }
}

/**
 * Keeps its own open flag. The button shows the chosen station's name, or "Stations" when nothing
 * is chosen or the chosen id is not in the list. Every menu item closes the menu before reporting
 * its choice, and the first item reports null to clear the filter.
 */
@Composable
private fun FiltreStation(stations: List<Pair<String, String>>, choisie: String?, choisir: (String?) -> Unit) {
    var ouvert by remember { mutableStateOf(false) }
    Box(Modifier.padding(horizontal = 8.dp)) {
        OutlinedButton(onClick = { ouvert = true }, modifier = Modifier.testTag("decouvrir-station")) {
            Text(stations.firstOrNull { it.first == choisie }?.second ?: "Stations", maxLines = 1)
        }
        DropdownMenu(ouvert, onDismissRequest = { ouvert = false }) {
            DropdownMenuItem(text = { Text("Toutes les stations") }, onClick = { ouvert = false; choisir(null) })
            stations.forEach { (id, nom) ->
                DropdownMenuItem(text = { Text(nom) }, onClick = { ouvert = false; choisir(id) })
            }
        }
    }
}
