package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.DerniereEcoute
import fr.talraria.aceradios.coeur.Filtres
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.donnees.EtatCatalogue

import kotlinx.coroutines.CoroutineScope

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
    c: Catalogue,
    grille: LazyGridState,
    lecture: State<EtatTelecommande>,
    derniere: State<DerniereEcoute?>,
    etat: State<EtatCatalogue>,
    favoris: State<Set<String>>
) {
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
            paddingValues = paddingValues,
            lateral = lateral,
            ficheLaterale = ficheLaterale,
            station = station,
            c = c,
            modele = modele,
            telecommande = telecommande,
            grille = grille,
            filtres = filtres,
            lecture = lecture,
            derniere = derniere,
            etat = etat,
            vue = vue,
            favoris = favoris
        )
    })
}
