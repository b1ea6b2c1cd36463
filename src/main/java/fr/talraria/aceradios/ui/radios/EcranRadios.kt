/*
 * Builds the radio screen from the view model's state flows, the remote's playback state and the
 * directory state. Each flow is collected with lifecycle awareness, so each new value recomposes
 * the screen. The width measured by BoxWithConstraints decides two things: whether the filters
 * show as a fixed side panel or as chips, and whether the station card shows beside the grid or as
 * a sheet. User actions go back as calls: filter changes pass a modified copy of the current
 * filters to changerFiltres, playback goes through telecommande.basculer, and cards open through
 * ouvrirFiche. Most of these calls first set enEvidence to the station id.
 */
package fr.talraria.aceradios.ui.radios

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.coeur.OuvertureRadios
import fr.talraria.aceradios.coeur.RechercheElargie
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.ChampRecherche
import fr.talraria.aceradios.ui.FicheEnFeuille
import fr.talraria.aceradios.ui.FicheLaterale
import fr.talraria.aceradios.ui.GrilleStations
import fr.talraria.aceradios.ui.LARGEUR_FICHE_LATERALE
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Telecommande
import fr.talraria.aceradios.ui.annuaire.GrilleAnnuaire
import fr.talraria.aceradios.ui.lancerCorrespondanceExacte

/**
 * Width threshold for the filter panel: a 700 dp window gets the fixed 280 dp panel, while a 500
 * dp window gets chips above the grid.
 */
private val LARGEUR_PANNEAU = 600.dp

/** Écran des radios : barre de recherche, grille des stations, panneau de filtres à demeure
 * au-delà de [LARGEUR_PANNEAU] (puces à l'étroit), fiche de station latérale ou en feuille. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranRadios(modele: RadiosViewModel, telecommande: Telecommande, messages: SnackbarHostState, retour: () -> Unit) {
    // The catalogue inside this state may be null. While it is null, no panel, chips or card is
    // drawn, but the grid still receives the whole state.
    val etatCatalogue by modele.catalogue.collectAsStateWithLifecycle()
    val vue by modele.vue.collectAsStateWithLifecycle()
    val filtres by modele.filtres.collectAsStateWithLifecycle()
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    val idFiche by modele.fiche.collectAsStateWithLifecycle()
    // The playback state is passed to whichever grid is shown and to the card, so they can reflect
    // what is playing.
    val lecture by telecommande.etat.collectAsStateWithLifecycle()
    val enEvidence by modele.enEvidence.collectAsStateWithLifecycle()
    // Playback errors are read directly from EtatLecture, not through the view model or the
    // remote.
    val erreurLecture by EtatLecture.erreur.collectAsStateWithLifecycle()

    val contexte = LocalContext.current
    // The directory comes from the context, not from the view model, so its active flag is
    // observed separately.
    val annuaire = contexte.radios.annuaire
    val etatAnnuaire by annuaire.etat.collectAsStateWithLifecycle()
    // The grid state is held above the grid switch, so it stays in composition while the directory
    // grid is shown.
    val grille = rememberLazyGridState()

    // Affiche chaque nouvelle erreur de lecture dans un message.
    LaunchedEffect(erreurLecture) { erreurLecture?.let { messages.showSnackbar(it) } }
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { modele.rafraichirOrdre() }

    // Le groupe « aucun » est remplacé par les filtres d'ouverture.
    LaunchedEffect(filtres.groupe) {
        // Runs whenever the group changes. OuvertureRadios.filtres gets the current filters as its
        // starting point.
        if (filtres.groupe == "aucun") modele.changerFiltres(OuvertureRadios.filtres(filtres))
    }

    val catalogue = etatCatalogue.catalogue
    // Null when no card is requested, when the catalogue is not loaded, or when the id is not
    // found. A null station hides both forms of the card and disables the back handler.
    val station = idFiche?.let { catalogue?.station(it) }

    // Panneau de filtres et fiche latérale s'affichent à demeure selon la largeur disponible.
    BoxWithConstraints(Modifier.fillMaxSize()) {
    // The two thresholds are checked independently, so a fixed panel and a sheet card can appear
    // together, and the reverse.
    val panneauAFixe = maxWidth >= LARGEUR_PANNEAU
    val ficheAFixe = maxWidth >= LARGEUR_FICHE_LATERALE

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    ChampRecherche(
                        filtres.recherche,
                        surRecherche = { modele.changerFiltres(filtres.copy(recherche = it)) },
                        surEntree = { lancerCorrespondanceExacte(vue, modele, telecommande) },
                    )
                },
                navigationIcon = { IconButton(onClick = retour) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") } },
                actions = {
                    if (!panneauAFixe) IconButton(onClick = modele::actualiser) {
                        // The fixed panel receives modele::actualiser itself, so this button
                        // appears only when the panel is absent.
                        Icon(Icons.Default.Refresh, "Actualiser")
                    }
                },
            )
        },
        bottomBar = { Spacer(Modifier.navigationBarsPadding()) },
        snackbarHost = { SnackbarHost(messages) },
    ) { marges ->
        Row(Modifier.padding(marges).fillMaxSize(), verticalAlignment = Alignment.Top) {
            // Panneau de filtres à demeure au-delà de LARGEUR_PANNEAU.
            if (panneauAFixe && catalogue != null) {
                // The panel has a fixed width, and the grid column takes the rest.
                Surface(Modifier.width(280.dp).fillMaxHeight(), tonalElevation = 1.dp) {
                    // The panel gets the catalogue already known to be non-null, and it changes
                    // filters through the same changerFiltres call as the search field.
                    PanneauFiltresRadios(catalogue, etatCatalogue, vue, filtres, modele::changerFiltres, modele::actualiser)
                }
            }
            // weight(1f) lets the column fill whatever width the panel and the side card leave.
            // The directory's quit action sets the group back to "tout", which brings back the
            // station grid.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // À l'étroit, les filtres passent en puces.
                if (!panneauAFixe && catalogue != null) PucesFiltresRadios(vue, filtres, modele::changerFiltres)
                // La grille de l'annuaire remplace celle des stations pour le groupe
                // « icecast-complet » quand l'annuaire est actif.
                if (etatAnnuaire.actif && filtres.groupe == "icecast-complet") GrilleAnnuaire(
                    filtres = filtres,
                    favoris = favoris,
                    lecture = lecture,
                    ecouter = { st -> modele.enEvidence.value = st.id; telecommande.basculer(st) },
                    ouvrirDuCatalogue = { st -> modele.enEvidence.value = st.id; modele.ouvrirFiche(st.id) },
                    quitter = { modele.changerFiltres(filtres.copy(groupe = "tout")) },
                ) else GrilleStations(
                    etat = etatCatalogue,
                    vue = vue,
                    favoris = favoris,
                    lecture = lecture,
                    recherche = filtres.recherche.isNotBlank(),
                    grille = grille,
                    enEvidence = enEvidence,
                    choisir = { cle -> modele.changerFiltres(filtres.copy(groupe = cle)) },
                    onOuvrir = { st -> modele.enEvidence.value = st.id; modele.ouvrirFiche(st.id) },
                    onFavori = { st -> modele.basculerFavori(st.id) },
                    onLecture = { st -> modele.enEvidence.value = st.id; telecommande.basculer(st) },
                    onActualiser = modele::actualiser,
                    chercherPartout = { modele.changerFiltres(RechercheElargie.elargir(filtres)) },
                    groupe = filtres.groupe,
                )
            }

            // Fiche latérale à demeure au-delà de LARGEUR_FICHE_LATERALE.
            if (ficheAFixe && station != null && catalogue != null) {
                // Placed last in the row, so the card sits to the right of the grid.
                FicheLaterale(station, catalogue, modele, lecture, telecommande)
            }
        }
    }
    // À l'étroit, la fiche s'ouvre en feuille.
    if (!ficheAFixe && station != null && catalogue != null) {
        // Composed after the Scaffold inside the box, so the sheet is drawn over the whole screen.
        FicheEnFeuille(station, catalogue, modele, lecture, telecommande)
    }

    // En large, le retour ferme la fiche.
    if (ficheAFixe && station != null) {
        // Registered only while the side card is open. In narrow mode no handler is added here,
        // and with no card open, back falls through to other handlers.
        BackHandler { modele.fermerFiche() }
    }
    }
}
