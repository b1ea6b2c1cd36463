package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Station

val LARGEUR_FICHE_LATERALE = 840.dp

/**
 * Fiche latérale branchée sur le view‑model : trait vertical puis colonne fixe
 * de 380 dp contenant la fiche ; la fermeture ramène à la grille.
 */
@Composable
@Suppress("unused")
fun FicheLaterale(
    station: Station,
    c: Catalogue,
    modele: RadiosViewModel,
    lecture: EtatTelecommande,
    telecommande: Telecommande,
) {
    VerticalDivider()
    // The width is fixed at 380 dp whatever the screen size.
    Surface(
        modifier = Modifier.width(380.dp).fillMaxHeight(),
        tonalElevation = 2.dp,
    ) {
        Fiche(station, c, modele, lecture, telecommande, onFermer = modele::fermerFiche)
    }
}

/**
 * Fiche détaillée en feuille inférieure. Fermer la feuille ou la fiche
 * ferme la fiche dans le view‑model.
 */
@Suppress("unused")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FicheEnFeuille(
    station: Station,
    c: Catalogue,
    modele: RadiosViewModel,
    lecture: EtatTelecommande,
    telecommande: Telecommande,
) {
    // With skipPartiallyExpanded false, the sheet can rest half-open before expanding fully.
    val etatFeuille = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Swiping the sheet away or tapping outside it calls the same fermerFiche as the fiche's own
    // close button, so both paths close the fiche in the view-model.
    ModalBottomSheet(onDismissRequest = modele::fermerFiche, sheetState = etatFeuille) {
        Fiche(station, c, modele, lecture, telecommande, onFermer = modele::fermerFiche)
    }
}
