/*
 * Shows the weekly chart screen: a top bar with a back button, a filter row, two tabs (Top 40 and
 * Nouveautés), then a spinner, an error with a retry button, or a grid of chart cards.
 * EcranClassement reads the filter and load state from ClassementViewModel. When the state is
 * Pret, it passes the tab's list to ListeClassement. ListeClassement keeps a selection keyed by
 * the normalised artist and title. It offers a batch action that sends the selected tracks to
 * MyMusic, and lays out an optional banner, an empty-list message and one CelluleBillboard per
 * card.
 */
package fr.talraria.aceradios.ui.classement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import fr.talraria.aceradios.coeur.CarteClassement
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Classement
import fr.talraria.aceradios.coeur.ListesWebradio
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.ReponseClassement
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.ActionLot
import fr.talraria.aceradios.ui.BarreSelection
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Selection
import fr.talraria.aceradios.ui.Telecommande
import fr.talraria.aceradios.ui.commun.AutorisationMyMusic

/**
 * Classement Top&nbsp;40 et Nouveautés : filtres, onglets, puis la liste de l'onglet choisi.
 * Le choix de l'onglet (Top 40 / Nouveautés) est conservé.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranClassement(
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    telecommande: Telecommande,
    retour: () -> Unit,
) {
    // viewModel() ties the ClassementViewModel to the nearest ViewModelStoreOwner, so the filter
    // and load state outlive recomposition and configuration changes.
    val vm: ClassementViewModel = viewModel()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // filter and state shown are the latest values the view model emitted.
    val filtre by vm.filtre.collectAsStateWithLifecycle()
    val etat by vm.etat.collectAsStateWithLifecycle()
    // rememberSaveable keeps the tab index across rotation and state restoration. The code below
    // treats any value other than 0 as Nouveautés.
    var onglet by rememberSaveable { mutableIntStateOf(0) } // 0 = Top 40, 1 = Nouveautés

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Top 40 / Nouveautés") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
        bottomBar = {
            Text(
                "Classements hebdomadaires",
                Modifier.padding(8.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        },
    ) { marges ->
        Column(Modifier.padding(marges).fillMaxSize()) {
            // The row always shows the filter held by the view model, and edits go back through
            // vm::changer, so the view model stays the single owner of the filter.
            FiltresClassement(
                f = filtre,
                c = catalogue,
                changer = vm::changer,
            )
            // reponse is null unless the state is Pret, so the tab labels show counts only then,
            // for example "Top 40 (40)" when top holds 40 cards, and plain labels while loading or
            // after a failure.
            val reponse = (etat as? EtatClassement.Pret)?.reponse
            PrimaryTabRow(
                selectedTabIndex = onglet,
                tabs = {
                    Tab(
                        selected = onglet == 0,
                        onClick = { onglet = 0 },
                        text = { Text(if (reponse != null) "Top 40 (${reponse.top.size})" else "Top 40") },
                    )
                    Tab(
                        selected = onglet == 1,
                        onClick = { onglet = 1 },
                        text = {
                            Text(if (reponse != null) "Nouveautés (${reponse.nouveautes.size})" else "Nouveautés")
                        },
                    )
                },
            )
            // etat is a delegated property and cannot be smart-cast, so it is bound to e first and
            // each branch can use e.reponse or e.message directly.
            when (val e = etat) {
                EtatClassement.Chargement -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator()
                }

                is EtatClassement.Echec -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(e.message, color = MaterialTheme.colorScheme.error)
                    // The retry button calls the view model, and this screen simply recomposes on
                    // the next state the view model emits.
                    TextButton(onClick = vm::reessayer) { Text("Réessayer") }
                }

                is EtatClassement.Pret -> ListeClassement(
                    modele = modele,
                    catalogue = catalogue,
                    telecommande = telecommande,
                    classement = e.reponse,
                    list = if (onglet == 0) e.reponse.top else e.reponse.nouveautes,
                    nouveautes = onglet == 1,
                )
            }
        }
    }
}

/**
 * Liste (Top 40 / Nouveautés) en grille, avec la barre de sélection ([BarreSelection])
 * et l'action « Obtenir » qui propose les titres sélectionnés à MyMusic.
 */
@Composable
private fun ListeClassement(
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    telecommande: Telecommande,
    classement: ReponseClassement,
    list: List<CarteClassement>,
    nouveautes: Boolean,
) {
    // The context is read during composition because the action lambda runs later, outside
    // composition, and needs it for radios and for the authorisation message.
    val contexte = LocalContext.current
    // Clés des titres aimés.
    val aimes by modele.aimes.collectAsStateWithLifecycle()
    // The set of liked keys is rebuilt only when the liked list changes, and each cell then checks
    // membership in it.
    val aimesCles = remember(aimes) { aimes.map { it.cle }.toSet() }

    // Sélection : une clé par carte, via cleAime.
    val selection = remember { Selection<String>() }
    // Both the selection and this key function are remembered without keys, so they survive list
    // changes and tab switches. The key function stays the same instance, which keeps the
    // listeCles mapping keyed on list alone.
    val cleDe = remember { { c: CarteClassement -> Normalisation.cleAime(c.artiste, c.titre) } }
    // The keys follow the order of list and are recomputed only when a new list instance arrives.
    // BarreSelection uses them as the full set of selectable keys.
    val listeCles = remember(list) { list.map(cleDe) }

    // Bandeau : null quand le classement n'en a pas.
    val bandeau = Classement.bandeau(classement.couverture)

    // Action de lot : propose les titres sélectionnés à MyMusic, ou signale l'autorisation manquante.
    val lot = ActionLot(
        "↓ Obtenir",
        "menu-obtenir",
        selection.ids.isNotEmpty(),
        action = {
            val titres = list
                .filter { selection.ids.contains(cleDe(it)) }
                .map { it.artiste to it.titre }
            val radios = contexte.radios
            val etatMyMusic = radios.myMusic.etat()
            if (!etatMyMusic.pret) {
                // If MyMusic is not ready, no track is sent and the user is told why through
                // AutorisationMyMusic. In both branches the selection is then emptied.
                AutorisationMyMusic.signaler(contexte, etatMyMusic, "pour obtenir des titres")
            } else {
                // The selected cards become (artist, title) pairs in list order. Any key in the
                // selection that matches no card of the current list is dropped.
                radios.myMusic.proposer(ListesWebradio.telecharger("Obtenir : Top 40", null, titres))
            }
            selection.vider()
        },
    )

    Column(Modifier.fillMaxSize()) {
        // The selection bar sits above the grid, outside the scrolling content, so it stays
        // visible while the cards scroll.
        BarreSelection(selection, listeCles, lot, emptyList())

        // Adaptive(360.dp) fits as many columns as possible, each at least 360dp wide. For
        // example, an 800dp width minus 24dp of padding leaves 776dp, which gives (776+8)/(360+8)
        // ≈ 2.1, so two columns. The test tag tells the two tabs apart.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(360.dp),
            modifier = Modifier.fillMaxSize().testTag(if (nouveautes) "liste-nouveautes" else "liste-top"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Bandeau en tête, sur toute la largeur.
            if (bandeau != null) {
                // maxLineSpan makes the banner fill a whole row whatever the column count.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        bandeau,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Liste vide : message sur toute la largeur.
            if (list.isEmpty()) {
                // When the list is empty, items below adds nothing, so this full-width message and
                // the optional banner are the only grid content.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth(), Alignment.Center) {
                        // The message depends on the tab: an empty Nouveautés list reads as no new
                        // titles, and an empty Top 40 reads as unavailable.
                        Text(if (nouveautes) "Aucune nouveauté" else "Top 40 indisponible")
                    }
                }
            }
            // Clé stable : la clé de la carte, sinon « artiste|titre ».
            items(
                list,
                key = { c -> c.cle.ifEmpty { "${c.artiste}|${c.titre}" } },
            ) { carte ->
                CelluleBillboard(
                    cellule = carte,
                    reponse = classement,
                    catalogue = catalogue,
                    aimesCles = aimesCles,
                    modele = modele,
                    telecommande = telecommande,
                    selection = selection,
                    cleDe = cleDe,
                )
            }
        }
    }
}
