/*
 * Builds the home screen from the view model, the playback remote and state holders passed in by
 * the caller. ContenuAccueil puts a top bar, a playback bottom bar, a snackbar host and a body
 * into a Scaffold. The top bar turns typed text into filter changes. The body lays out an optional
 * navigation panel, the station grid and an optional station sheet side by side. User actions go
 * back either to RadiosViewModel (filters, favourites, highlight, station sheet, refresh) or to
 * Telecommande (playback). The lateral flag decides whether navigation sits in the body panel or
 * in a drawer opened from the top bar.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.DerniereEcoute
import fr.talraria.aceradios.coeur.Filtrage
import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.RechercheElargie
import fr.talraria.aceradios.coeur.Reprise
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.EtatCatalogue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Contenu de l'accueil : barre du haut, barre du bas, messages et corps réunis dans un [Scaffold].
 */
@Composable
internal fun ContenuAccueil(
    modele: RadiosViewModel,
    filtres: State<Filtres>,
    lateral: Boolean,
    portee: CoroutineScope,
    tiroir: DrawerState,
    ouvrirReglages: () -> Unit,
    ouvrirAimes: () -> Unit,
    vue: State<VueGrille>,
    telecommande: Telecommande,
    ouvrirLecture: () -> Unit,
    messages: SnackbarHostState,
    ficheLaterale: Boolean,
    station: Station?,
    c: Catalogue?,
    grille: LazyGridState,
    lecture: State<EtatTelecommande>,
    derniere: State<DerniereEcoute?>,
    etat: State<EtatCatalogue>,
    favoris: State<Set<String>>
) {
    // The State holders are read with .value inside the content slot rather than before the
    // Scaffold call, so a change is read where the body uses it.
    Scaffold(topBar = {
        ContenuAccueilBarre(
            modele = modele,
            filtres = filtres,
            lateral = lateral,
            portee = portee,
            tiroir = tiroir,
            ouvrirReglages = ouvrirReglages,
            ouvrirAimes = ouvrirAimes,
            vue = vue,
            telecommande = telecommande
        )
    }, bottomBar = {
        ContenuAccueilBasPage(
            ouvrirLecture = ouvrirLecture
        )
    }, snackbarHost = {
        ContenuAccueilMessages(
            messages = messages
        )
    }, content = { paddingValues: PaddingValues ->
        ContenuAccueilCorps(
            marges = paddingValues,
            modele = modele,
            catalogue = c,
            station = station,
            filtres = filtres.value,
            favoris = favoris.value,
            lecture = lecture.value,
            derniereEcoute = derniere.value,
            etatCatalogue = etat.value,
            vueGrille = vue.value,
            afficherFiche = ficheLaterale,
            lateral = lateral,
            grille = grille,
            telecommande = telecommande,
        )
    })
}

/**
 * Each callback is wrapped in remember, so BarreHaut gets the same lambda across recompositions
 * until that lambda's keys change.
 */
@Composable
fun ContenuAccueilBarre(
    modele: RadiosViewModel,
    filtres: State<Filtres>,
    lateral: Boolean,
    portee: CoroutineScope,
    tiroir: DrawerState,
    ouvrirReglages: () -> Unit,
    ouvrirAimes: () -> Unit,
    vue: State<VueGrille>,
    telecommande: Telecommande,
) {
    val recherche = filtres.value.recherche
    // Keyed on the State object rather than its value, so the lambda survives typing. It reads
    // filtres.value when called and only swaps the search text: filters with groupe "rock" and
    // typed text "jazz" give the same filters with recherche "jazz".
    val changerRecherche = remember(modele, filtres) {
        { texte: String -> modele.changerFiltres(filtres.value.copy(recherche = texte)) }
    }
    // When lateral is true, navigation already sits in the body panel, so no menu action is
    // passed. Otherwise the drawer is opened in a coroutine on portee, because DrawerState.open
    // suspends.
    val ouvrirTiroirMenu: (() -> Unit)? = when {
        lateral -> null
        else -> remember(portee, tiroir) { { portee.launch { ouvrirTiroir(tiroir) } } }
    }
    val ouvrirHistorique = remember { { Navigation.ouvrir(Destination.historique()) } }
    // vue is read at the moment of the press, so entering a search acts on the grid view shown
    // then, not on the view when the lambda was remembered.
    val lancerCorrespondance = remember(vue, modele, telecommande) {
        { lancerCorrespondanceExacte(vue.value, modele, telecommande) }
    }
    BarreHaut(
        recherche = recherche,
        surRecherche = changerRecherche,
        menu = ouvrirTiroirMenu,
        ouvrirReglages = ouvrirReglages,
        ouvrirAimes = ouvrirAimes,
        ouvrirHistorique = ouvrirHistorique,
        surEntree = lancerCorrespondance,
    )
}

/**
 * Contenu principal de l'accueil : le volet de navigation latéral éventuel,
 * la grille de stations et la fiche latérale éventuelle.
 */
@Composable
internal fun ContenuAccueilCorps(
    marges: PaddingValues,
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    station: Station?,
    filtres: Filtres,
    favoris: Set<String>,
    lecture: EtatTelecommande,
    derniereEcoute: DerniereEcoute?,
    etatCatalogue: EtatCatalogue,
    vueGrille: VueGrille,
    afficherFiche: Boolean,
    lateral: Boolean,
    grille: LazyGridState,
    telecommande: Telecommande,
) {
    // marges keeps the row clear of the space the Scaffold gives its top and bottom bars.
    Row(
        Modifier
            .padding(marges)
            .fillMaxSize(),
    ) {
        // Volet de navigation latéral, à gauche de la grille.
        if (lateral) {
            Surface(
                modifier =
                    Modifier
                        .width(280.dp)
                        .fillMaxHeight(),
                tonalElevation = 1.dp,
            ) {
                // This panel gets an empty after-action because, unlike the drawer version in
                // ContenuTiroir, there is nothing to close. The station count falls back to 0
                // while the catalogue is null.
                PanneauNavigation(
                    modele,
                    catalogue?.stations?.size ?: 0,
                    {},
                )
            }
        }
        // weight(1f) gives the grid all the width left by the 280 dp panel and the optional
        // station sheet.
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // La reprise n'est proposée que si rien n'est en lecture.
            val reprise =
                if (lecture.stationId != null) null else Reprise.station(derniereEcoute, catalogue)
            // Only non-blank search text counts as filtering, so a group on its own keeps the
            // shortcuts visible. partagesComplets is the negation of Filtrage.afficher applied to
            // the filters with the group forced to "aucun". onOuvrir and onEcouter set enEvidence
            // first, so the tapped station is highlighted before its sheet opens or its playback
            // toggles. onElargirRecherche widens the filters captured in this composition.
            Grille(
                etatCatalogue = etatCatalogue,
                vueGrille = vueGrille,
                favoris = favoris,
                lecture = lecture,
                aFiltres = filtres.recherche.isNotBlank(),
                reprise = reprise,
                etat = grille,
                enEvidence = modele.enEvidence.collectAsStateWithLifecycle().value,
                partagesComplets = !Filtrage.afficher(filtres.copy(groupe = "aucun")),
                groupe = filtres.groupe,
                recherche = filtres.recherche,
                onOuvrirStation = { modele.ouvrirRadios(it) },
                onOuvrirPage = { modele.ouvrirRadios() },
                onOuvrir = {
                    modele.enEvidence.value = it.id
                    modele.ouvrirFiche(it.id)
                },
                onFavori = { modele.basculerFavori(it.id) },
                onEcouter = {
                    modele.enEvidence.value = it.id
                    telecommande.basculer(it)
                },
                onRetenter = modele::actualiser,
                onOptions = telecommande::ecouterFavoris,
                onElargirRecherche = { modele.changerFiltres(RechercheElargie.elargir(filtres)) },
                onSurprendre = { jAiDeLaChance(modele, telecommande) },
            )
        }
        // All three checks are needed: the sheet is optional, and both station and catalogue must
        // be smart-cast to non-null for FicheLaterale.
        if (afficherFiche && station != null && catalogue != null) {
            FicheLaterale(
                station = station,
                c = catalogue,
                modele = modele,
                lecture = lecture,
                telecommande = telecommande,
            )
        }
    }
}

/**
 * La grille de l'accueil : hors recherche, les raccourcis (reprise de [reprise], favoris, une
 * station au hasard) ;
 * puis les stations de [vueGrille].
 */
@Composable
internal fun Grille(
    etatCatalogue: EtatCatalogue,
    vueGrille: VueGrille,
    favoris: Set<String>,
    lecture: EtatTelecommande,
    aFiltres: Boolean,
    reprise: Station?,
    etat: LazyGridState,
    enEvidence: String?,
    partagesComplets: Boolean,
    groupe: String,
    recherche: String,
    onOuvrirStation: (String) -> Unit,
    onOuvrirPage: () -> Unit,
    onOuvrir: (Station) -> Unit,
    onFavori: (Station) -> Unit,
    onEcouter: (Station) -> Unit,
    onRetenter: () -> Unit,
    onOptions: () -> Unit,
    onElargirRecherche: () -> Unit,
    onSurprendre: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Shortcuts appear only when there is no search text and the catalogue is loaded. The
        // favourites list follows catalogue order and drops any id the catalogue lacks: favoris
        // {"a","z"} over stations a, b, c gives [a]. favoriEnCours is false when nothing is
        // playing, because the set holds no null. Resuming goes through onEcouter, the same path
        // as the play action.
        if (!aFiltres && etatCatalogue.catalogue != null) {
            RaccourcisAccueil(
                reprendre = reprise,
                surReprendre = onEcouter,
                favoris = etatCatalogue.catalogue.stations.filter { it.id in favoris },
                favoriEnCours = lecture.stationId in favoris,
                ouvrirFavoris = onOuvrirPage,
                ecouterFavoris = onOptions,
            )
            // Une station au hasard, comme le nœud « J'ai de la chance » d'Android Auto.
            TextButton(onSurprendre, Modifier.padding(horizontal = 12.dp)) { Text("J'ai de la chance") }
        }
        // The arguments are positional, so their order must match the parameter list of
        // GrilleStations.
        GrilleStations(
            etatCatalogue, vueGrille, favoris, lecture, aFiltres, etat, enEvidence,
            onOuvrirStation, onOuvrir, onFavori, onEcouter, onRetenter, onElargirRecherche, groupe,
        )
    }
}
