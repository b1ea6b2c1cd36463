package fr.talraria.aceradios.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.ui.classement.EcranClassement
import fr.talraria.aceradios.ui.emissions.EcranDescription
import fr.talraria.aceradios.ui.emissions.EcranEmissions
import fr.talraria.aceradios.ui.emissions.EcranFicheEmission
import fr.talraria.aceradios.ui.emissions.EcranInstants
import fr.talraria.aceradios.ui.emissions.instantDeParametre
import fr.talraria.aceradios.ui.radios.EcranRadios
import fr.talraria.aceradios.ui.trouver.EcranTrouverRadio

/**
 * Le routeur de navigation : à chaque écran sa destination, à chaque écran son
 * état sauvegardé.
 *
 * Chaque écran de la pile garde son état sauvegardé sous sa clé : au retour,
 * on le retrouve tel qu'on l'a quitté.
 */
@Composable
fun Routeur(
    nav: EtatNavigation,
    modele: RadiosViewModel,
    telecommande: Telecommande,
    messages: SnackbarHostState,
    grille: LazyGridState
) {
    val holder = rememberSaveableStateHolder()
    // La navigation annonce les clés des écrans à oublier : leur état
    // sauvegardé est alors retiré du holder.
    SideEffect {
        nav.oublier = { cles -> cles.forEach { holder.removeState(it) } }
    }

    // Le retour revient d'un cran ; au fond de pile, il est laissé au système.
    BackHandler(enabled = !nav.pile.auFond) { nav.revenir() }

    // Le catalogue vit une seule fois, en haut, pour tous les écrans.
    val etat by modele.catalogue.collectAsStateWithLifecycle()

    val sommet = nav.sommet
    val destination = sommet.ecran

    // Les actions de navigation passées aux écrans.
    val ouvrir: (Ecran) -> Unit = { ecran -> nav.ouvrir(Destination(ecran)) }
    val retour: () -> Unit = { nav.revenir() }
    // Ouvrir la fiche d'une station : on revient à l'accueil, où la fiche s'affiche.
    val versFiche: (String) -> Unit = { id ->
        modele.ouvrirFiche(id)
        nav.revenirA(Destination.ACCUEIL)
    }

    holder.SaveableStateProvider(sommet.cle) {
    when (destination.ecran) {
        Ecran.ACCUEIL -> Accueil(
            modele = modele,
            telecommande = telecommande,
            messages = messages,
            grille = grille,
            ouvrirReglages = { ouvrir(Ecran.REGLAGES) },
            ouvrirAimes = { ouvrir(Ecran.AIMES) },
            ouvrirLecture = { ouvrir(Ecran.LECTURE) }
        )
        Ecran.REGLAGES -> EcranReglages(
            modele = modele,
            messages = messages,
            retour = retour,
            reglages = destination.rubriqueReglages
        )
        Ecran.NOUVEAUTES, Ecran.RADIOS, Ecran.ECOUTES, Ecran.TOP40, Ecran.TROUVER_RADIO, Ecran.AIMES -> {
            when (destination.ecran) {
                Ecran.NOUVEAUTES -> EcranNouveautes(modele, telecommande, retour) { ouvrir(Ecran.LECTURE) }
                Ecran.RADIOS -> EcranRadios(modele, telecommande, messages, retour)
                Ecran.ECOUTES -> EcranEcoutes(etat.catalogue, telecommande, retour)
                Ecran.TOP40 -> EcranClassement(modele, etat.catalogue, telecommande, retour)
                Ecran.TROUVER_RADIO -> EcranTrouverRadio(modele, etat.catalogue, telecommande, retour)
                else -> EcranAimes(modele, messages, telecommande, retour)
            }
        }
        Ecran.EMISSIONS -> EcranEmissions(retour, destination)
        Ecran.FICHE_EMISSION -> {
            val morceaux = destination.param.split('\u001f')
            EcranFicheEmission(
                morceaux[0], retour,
                instantDeParametre(morceaux)
            )
        }
        Ecran.HISTORIQUE -> EcranHistorique(modele, etat.catalogue, destination.param, { id -> id?.let(versFiche) }, retour)
        Ecran.FICHE_TITRE -> {
            val morceaux = destination.param.split('\u001f')
            val (interprete, titre) = morceaux[0] to morceaux.getOrElse(1) { "" }
            EcranFicheTitre(
                artiste = interprete,
                titre = titre,
                modele = modele,
                catalogue = etat.catalogue,
                ouvrirStation = { id ->
                    // Le titre passe sur la radio : l'écoute démarre, et la fiche
                    // nous attend à l'accueil.
                    etat.catalogue?.station(id)?.let { telecommande.ecouter(it) }
                    versFiche(id)
                },
                retour = retour
            )
        }
        Ecran.TITRES_PRECEDENTS -> etat.catalogue?.let {
                EcranTitresPrecedents(modele, it, destination.param, retour)
            } ?: Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Chargement du catalogue\u2026")
            }
        Ecran.PLUS_LECTURE -> etat.catalogue?.let {
                EcranPlusLecture(modele, it, telecommande, retour)
            } ?: Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Chargement du catalogue\u2026")
            }
        Ecran.DESCRIPTION -> {
            val morceaux = destination.param.split('\u001f')
            EcranDescription(
                emission = morceaux[0],
                episode = morceaux.getOrElse(1) { "" },
                telecommande = telecommande,
                retour = retour
            )
        }
        Ecran.INSTANTS -> EcranInstants(telecommande, retour)
        Ecran.PUBS_EPISODE -> EcranPubsEpisode(destination.param, telecommande, retour)
        Ecran.LECTURE -> etat.catalogue?.let {
                EcranLecture(modele, it, telecommande, versFiche, retour)
            } ?: Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Chargement du catalogue\u2026")
            }
    }
    }
}
