package fr.talraria.aceradios.ui

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import fr.talraria.aceradios.coeur.Filtres

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ContenuAccueil(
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
    // The lambda reads filtres.value on each call, so it keeps the other filter fields current
    // without being recreated.
    val changerRecherche = remember(modele, filtres) {
        { texte: String -> modele.changerFiltres(filtres.value.copy(recherche = texte)) }
    }
    // Null when the side panel is shown, so BarreHaut gets no menu action.
    val ouvrirTiroirMenu: (() -> Unit)? = when {
        lateral -> null
        else -> remember(portee, tiroir) { { portee.launch { ouvrirTiroir(tiroir) } } }
    }
    val ouvrirHistorique = remember { { Navigation.ouvrir(Destination.historique()) } }
    // vue.value is read when the search is entered, not at composition.
    val lancerCorrespondance = remember(vue, modele, telecommande) {
        { lancerCorrespondanceExacte(vue.value, modele, telecommande) }
    }
    BarreHaut(
        recherche = recherche,
        onRechercheChange = changerRecherche,
        onOuvrirMenu = ouvrirTiroirMenu,
        onOuvrirReglages = ouvrirReglages,
        onOuvrirAimes = ouvrirAimes,
        onOuvrirHistorique = ouvrirHistorique,
        onEntrerRecherche = lancerCorrespondance,
    )
}
