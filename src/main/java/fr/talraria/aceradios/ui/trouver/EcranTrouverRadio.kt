/*
 * Builds the screen for searching radio stations: a text field and theme chips start a search, and
 * the screen shows one of four states (idle, loading, error, results) read from a
 * TrouverViewModel. Typed text is held locally, while the search outcome lives in the view model
 * and flows back as state. In the results state, a grid lists the matching stations, and a
 * selection bar can add every selected station to the favourites in one step. The shared
 * RadiosViewModel supplies and updates the favourites.
 */
package fr.talraria.aceradios.ui.trouver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.ReponseTrouver
import fr.talraria.aceradios.ui.ActionLot
import fr.talraria.aceradios.ui.BarreSelection
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Selection
import fr.talraria.aceradios.ui.Telecommande

/** Thèmes proposés en raccourcis de recherche. */
private val THEMES = listOf(
    "dance années 90",
    "funk 80",
    "années 2000",
    "rock",
    "jazz",
    "variété française",
    "électro",
    "disco",
)

/**
 * L'écran « Trouver une radio » : chercher, parcourir les résultats, en
 * sélectionner quelques-uns (→ barre d'actions) et les aimer.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranTrouverRadio(
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    telecommande: Telecommande,
    retour: () -> Unit,
) {
    // viewModel() takes its instance from the nearest ViewModelStoreOwner, so the search state
    // outlives recompositions and configuration changes. collectAsStateWithLifecycle only collects
    // while the lifecycle is at least STARTED.
    val assistant: TrouverViewModel = viewModel()
    val etat by assistant.etat.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed text across configuration changes and process recreation,
    // unlike the search results, which live in the view model.
    var saisie by rememberSaveable { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Trouver une radio") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(AceIcons.Retour, contentDescription = "Retour")
                    }
                },
            )
        },
        bottomBar = {},
    ) { marges ->
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            // The search lambda reads saisie when it runs, so the keyboard's Search key always
            // searches the text currently in the field.
            ChampRecherche(
                saisie = saisie,
                change = { saisie = it },
                recherche = { assistant.chercher(saisie) },
            )
            // A chip replaces the field's text with the theme and searches that theme at once. Any
            // text the user had typed is lost.
            SuggestionsThemes(choisir = {
                saisie = it
                assistant.chercher(it)
            })

            // Copying the delegated etat into a local val lets Kotlin smart-cast it, so the Echec
            // and Pret branches can read message and reponse.
            when (val courant = etat) {
                EtatTrouver.Repos -> Text(
                    text = "Un titre, un artiste ou un thème comme « dance années 90 » : " +
                        "les radios qui conviennent, avec la raison.",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                EtatTrouver.Chargement -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                is EtatTrouver.Echec -> Text(
                    text = courant.message,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error,
                )

                is EtatTrouver.Pret -> ResultatsTrouver(
                    modele = modele,
                    catalogue = catalogue,
                    telecommande = telecommande,
                    trouver = courant.reponse,
                )
            }
        }
    }
}

@Composable
private fun ChampRecherche(
    saisie: String,
    change: (String) -> Unit,
    recherche: () -> Unit,
) {
    OutlinedTextField(
        value = saisie,
        // Saisie limitée à 80 caractères.
        onValueChange = { change(it.take(80)) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("champ-trouver"),
        singleLine = true,
        placeholder = { Text("titre, artiste ou style musical…") },
        leadingIcon = { Icon(AceIcons.Recherche, contentDescription = null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { recherche() }),
        trailingIcon = {
            if (saisie.isNotEmpty()) {
                // Clearing only empties the text. The search state is untouched, so any results on
                // screen stay visible.
                IconButton(onClick = { change("") }) {
                    Icon(AceIcons.Fermer, contentDescription = "Effacer")
                }
            }
        },
    )
}

@Composable
private fun SuggestionsThemes(choisir: (String) -> Unit) {
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each theme in THEMES gets one chip, in list order. The FlowRow wraps the chips onto
        // extra lines when the width runs out.
        THEMES.forEach { theme ->
            AssistChip(
                onClick = { choisir(theme) },
                label = { Text(theme) },
            )
        }
    }
}

@Composable
private fun ResultatsTrouver(
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    telecommande: Telecommande,
    trouver: ReponseTrouver,
) {
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    // The selection is remembered only while this results composable is in composition. Moving to
    // another state, such as loading or an error, removes it from composition and discards the
    // selection.
    val selection = remember { Selection<String>() }
    // The station ids are recomputed only when a new response arrives, and they keep the
    // response's order.
    val reference = remember(trouver) { trouver.stations.map { it.id } }
    // ActionLot is rebuilt on each recomposition. Its third argument is true only when at least
    // one id is selected.
    val actionFavoris = ActionLot(
        "★ Favoris",
        "ajouter-favoris",
        selection.ids.isNotEmpty(),
        action = {
            // Aimer tout ce qui ne l'est pas encore — jamais de basculement inverse.
            selection.ids
                .filterNot { it in favoris }
                .forEach(modele::basculerFavori)
            selection.vider()
        },
    )

    Column(modifier = Modifier.fillMaxSize()) {
        BarreSelection(
            selection,
            reference,
            actionFavoris,
            emptyList(),
        )
        // Adaptive fits as many columns of at least 360dp as the width allows. For example, an
        // 800dp width minus 24dp of padding leaves 776dp, and two columns plus the 8dp gap need
        // 728dp, so two columns appear.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(360.dp),
            modifier = Modifier
                .fillMaxSize()
                .testTag("resultats-trouver"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header spans every column and shows the number of stations found. With an empty
            // result it shows 0 above the empty-result message.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    text = trouver.stations.size.toString(),
                    modifier = Modifier.padding(4.dp, 8.dp, 4.dp, 4.dp),
                )
            }
            if (trouver.stations.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        text = "Aucune station ne correspond. Essaie des mots plus simples, " +
                            "par exemple le genre musical.",
                        modifier = Modifier.padding(4.dp, 16.dp),
                    )
                }
            }
            // Keying by id keeps each card's state attached to its station when the list changes.
            // Compose lazy grids throw if two stations in one response share an id.
            items(trouver.stations, key = { it.id }) { trouvee ->
                RadioItem(trouvee, catalogue, telecommande, modele, selection)
            }
        }
    }
}
