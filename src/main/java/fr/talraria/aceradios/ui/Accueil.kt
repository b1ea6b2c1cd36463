package fr.talraria.aceradios.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.Divider
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.ui.emissions.DialoguesSynchroPodcasts
import kotlinx.coroutines.launch

@Composable
fun Accueil(
    modele: RadiosViewModel,
    telecommande: Telecommande,
    messages: SnackbarHostState,
    grille: LazyGridState,
    ouvrirReglages: () -> Unit,
    ouvrirAimes: () -> Unit,
    ouvrirLecture: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, so this screen stops
    // observing them in the background.
    val etat = modele.catalogue.collectAsStateWithLifecycle()
    val vue = modele.vue.collectAsStateWithLifecycle()
    val filtres = modele.filtres.collectAsStateWithLifecycle()
    val favoris = modele.favoris.collectAsStateWithLifecycle()
    val ficheId by modele.fiche.collectAsStateWithLifecycle()
    val lecture = telecommande.etat.collectAsStateWithLifecycle()
    val derniere = modele.derniere.collectAsStateWithLifecycle()
    // The snackbar effect is keyed on this value, so the same error emitted twice in a row shows
    // only once.
    val erreurLecture by EtatLecture.erreur.collectAsStateWithLifecycle()

    // Affiche les erreurs de lecture dans un snackbar.
    LaunchedEffect(erreurLecture) { erreurLecture?.let { messages.showSnackbar(it) } }

    // Remet à jour l'ordre des radios à l'arrivée sur l'écran.
    LaunchedEffect(Unit) { modele.rafraichirOrdre() }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Breakpoints: at 600 dp or more the drawer and bottom bars give way to side panels. At
        // 840 dp or more, which always implies large, a second panel holds the fiche and the
        // player.
        val large = maxWidth >= 600.dp
        val tresLarge = maxWidth >= 840.dp
        // Created even on large screens where no drawer is shown. It then stays closed, so the
        // drawer Back handler stays disabled.
        val tiroir = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()

        // Le tiroir est toujours refermé à l'arrivée sur l'écran.
        LaunchedEffect(Unit) { if (tiroir.isOpen) tiroir.snapTo(DrawerValue.Closed) }

        LaunchedEffect(Unit) { modele.rafraichirOrdre() }

        // Retour referme d'abord le tiroir s'il est ouvert.
        BackHandler(enabled = tiroir.isOpen) { scope.launch { tiroir.close() } }

        // Station dont la fiche est ouverte, si le catalogue est chargé.
        val catalogue = etat.value.catalogue
        // Null while no fiche is open or the catalogue is not yet loaded.
        val station: Station? = ficheId?.let { catalogue?.station(it) }

        // Dialogues de synchronisation des podcasts.
        DialoguesSynchroPodcasts(false)

        // Le contenu est écrit une fois pour les deux modes : seule l'enveloppe le change.
        val contenu: @Composable () -> Unit = {
            ContenuAccueil(
                modele, filtres, large, scope, tiroir, ouvrirReglages, ouvrirAimes, vue, telecommande,
                ouvrirLecture, messages, tresLarge, station, catalogue, grille, lecture, derniere, etat, favoris,
            )
        }

        if (large) {
            // Grand écran : contenu seul, sans tiroir.
            contenu()
        } else {
            // The same content lambda is reused, so the layout inside does not depend on whether a
            // drawer wraps it.
            ModalNavigationDrawer(
                drawerContent = { contenuTiroir(modele, catalogue, scope, tiroir) },
                drawerState = tiroir,
                content = contenu,
            )
        }

        // Hors très grand écran, la fiche s'ouvre en feuille basse.
        if (!tresLarge && station != null && catalogue != null) {
            // Between 600 and 840 dp the fiche also opens as a sheet, since there is no second
            // panel.
            FicheEnFeuille(station, catalogue, modele, lecture.value, telecommande)
        }

        // Très grand écran : Retour ferme d'abord la fiche.
        if (tresLarge && station != null) {
            // Composed after the drawer handler, so Back closes the fiche first.
            BackHandler { modele.fermerFiche() }
        }
    }
}
