package fr.talraria.aceradios.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import fr.talraria.aceradios.lecture.EtatLecture

import kotlinx.coroutines.flow.collectLatest

/**
 * Annulation d'un passage. Quand [EtatLecture] publie un [fr.talraria.aceradios.coeur.emissions.AnnulationPassage],
 * l'afficher en **snackbar** avec une action « Annuler » ([Telecommande.annulerPassage]).
 *
 * N'apparaît que si le passage est encore proposé ; un éventuel message déjà affiché est d'abord fermé.
 */
@Composable
fun AnnulationPassageUi(messages: SnackbarHostState, telecommande: Telecommande) {
    LaunchedEffect(Unit) {
        EtatLecture.annulation.collectLatest { passage ->
            if (passage == null || !passage.encoreProposee(System.currentTimeMillis())) {
                return@collectLatest
            }
            messages.currentSnackbarData?.dismiss()
            val resultat = messages.showSnackbar(
                message = passage.message,
                actionLabel = "\u21b6 Annuler",
                duration = SnackbarDuration.Long
            )
            if (resultat == SnackbarResult.ActionPerformed) {
                telecommande.annulerPassage(passage)
            }
        }
    }
}
