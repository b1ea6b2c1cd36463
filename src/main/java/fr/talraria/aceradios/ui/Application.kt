package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.ui.demarrage.EcranDemarrage

/**
 * Racine de l'interface : consomme les demandes de [Navigation], affiche les dialogues en attente
 * ou l'écran de démarrage, et route vers l'écran voulu.
 */
@Composable
fun Application(modele: RadiosViewModel, telecommande: Telecommande) {
    val navigation = rememberEtatNavigation()
    LaunchedEffect(navigation) { Navigation.demandes.collect { navigation.traiter(it) } }
    // Code reçu à distance : on se contente d'amener sur l'écran des réglages.
    val codeDistant by modele.codeRecu.collectAsStateWithLifecycle()
    // Keyed on the code value: a new code leads to settings once, but the same code received again
    // does not trigger it again.
    LaunchedEffect(codeDistant) {
        if (codeDistant != null) {
            Navigation.depuisExterieur(Destination.de(Ecran.REGLAGES))
        }
    }
    // État des messages transitoires, partagé entre tous les écrans.
    val messages = remember { SnackbarHostState() }
    // showSnackbar suspends until the message is dismissed, so messages are shown one after
    // another, in order.
    LaunchedEffect(Unit) { modele.messages.collect { messages.showSnackbar(it) } }
    AnnulationPassageUi(messages, telecommande)
    // État du catalogue, lu ici pour que la recherche vocale attende son chargement.
    val radios by modele.catalogue.collectAsStateWithLifecycle()
    // Position de défilement de la grille, hissée ici pour être transmise au [Routeur].
    val grille = rememberLazyGridState()
    // Recherche vocale : appliquée seulement une fois le catalogue chargé.
    val demandeVocale by modele.rechercheVocale.collectAsStateWithLifecycle()
    // Clés de l'effet : la demande et le catalogue courants.
    val demandeVocaleLocale = demandeVocale
    val radiosLocales = radios.catalogue
    // Keyed on the catalogue too, so a request that arrives before loading is retried once the
    // catalogue appears, instead of being dropped.
    LaunchedEffect(demandeVocaleLocale, radiosLocales) {
        val demande = demandeVocale ?: return@LaunchedEffect
        if (radios.catalogue == null) return@LaunchedEffect
        val station = modele.stationPour(demande)
        // Cleared after the lookup, whether or not a station matched, so each request is handled
        // only once and a later catalogue change does not replay it.
        modele.rechercheVocale.value = null
        if (station != null) {
            telecommande.ecouter(station)
            Navigation.depuisExterieur(Destination.de(Ecran.LECTURE))
        } else {
            modele.message("Aucune radio ne correspond à « $demande ».")
        }
    }
    // Titre partagé en attente : dialogue de traitement.
    val titrePartage by modele.titrePartage.collectAsStateWithLifecycle()
    val titre = titrePartage
    if (titre != null) DialogueTitrePartage(modele, titre, telecommande)
    // Instant reçu : encart de confirmation, quel que soit l'écran en cours.
    val instantRecu by modele.instantRecu.collectAsStateWithLifecycle()
    val instant = instantRecu
    if (instant != null) {
        DialogueInstantRecu(
            lien = instant,
            telecommande = telecommande,
            fermer = { modele.instantRecu.value = null },
        )
    }
    val lienPartage by modele.lienPartage.collectAsStateWithLifecycle()
    lienPartage?.let { DialoguePartage(modele, it) }

    // Garder l'écran allumé pendant la lecture.
    EcranMaintenuAllume(
        telecommande = telecommande,
        // La destination au sommet porte l'écran logique.
        enLecture = (navigation.sommet.ecran as Destination).ecran == Ecran.LECTURE,
    )

    val bandeauActif = bandeauVerificationVisible()

    val collections = LocalContext.current.getRadios().demarrage
    val collectionDemarree by collections.visible.collectAsStateWithLifecycle()
    // While the startup screen is shown it replaces the routed content. The dialogs and effects
    // above are still composed, so requests keep being handled.
    if (collectionDemarree) {
        EcranDemarrage(modele, collections)
        return
    }

    Column(Modifier.fillMaxSize()) {
        BandeauVerification()
        // With the banner visible, the banner handles the status bar inset, so the content must
        // not reserve that space a second time.
        val contenuModifier = if (bandeauActif) {
            Modifier.consumeWindowInsets(WindowInsets.statusBars)
        } else {
            Modifier
        }
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(contenuModifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only the Routeur subtree sees these locals; the dialogs composed above it do not.
            CompositionLocalProvider(
                LocalTelecommande provides telecommande,
                LocalModeleRadios provides modele,
            ) {
                Routeur(navigation, modele, telecommande, messages, grille)
            }
            // Version installée, selon le canal de mise à jour.
            VersionAuDemarrage(modele.miseAJour.canal.collectAsStateWithLifecycle().value)
        }
    }
}
