/*
 * Provides a one-tap follow action for emissions. If EmissionsDeDepart gives a default mode, the
 * returned lambda follows at once and calls onSuivi. Otherwise it stores the emission in
 * remembered state, and the next recomposition shows ChoixModeEmission until the user picks a mode
 * or cancels.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.coeur.emissions.ModeSuivi

/**
 * Suivi d'émission en un geste : enregistre le suivi (`suivre`) puis appelle [onSuivi].
 *
 * Si [fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart.modeDOffice] fournit un mode,
 * le suivi est direct ; sinon le choix du mode est demandé via [ChoixModeEmission].
 */
@Composable
fun rememberSuivre(onSuivi: (Emission) -> Unit = {}): (Emission) -> Unit {
    val context = LocalContext.current
    val radios = getRadios(context)
    // Holds the emission waiting for a mode choice, and null means no chooser is shown; remember
    // keeps it across recompositions.
    var enAttenteDeChoix by remember { mutableStateOf<Emission?>(null) }

    // Picking a mode follows the emission and clears the state before calling onSuivi, while
    // cancelling only clears it, so onSuivi does not run.
    enAttenteDeChoix?.let { emission ->
        ChoixModeEmission(
            emission = emission,
            choisir = { mode ->
                radios.emissions.suivre(emission, mode)
                enAttenteDeChoix = null
                onSuivi(emission)
            },
            annuler = { enAttenteDeChoix = null },
        )
    }

    return { emission ->
        val modeDOffice = EmissionsDeDepart.modeDOffice(emission)
        if (modeDOffice != null) {
            radios.emissions.suivre(emission, modeDOffice)
            onSuivi(emission)
        } else {
            // A second call before the user chooses replaces the waiting emission instead of
            // queueing it.
            enAttenteDeChoix = emission
        }
    }
}
