/*
 * Settings button that restarts the startup questionnaire by calling relancer on the demarrage
 * object reached through getRadios on the current context.
 */
package fr.talraria.aceradios.ui.demarrage

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import fr.talraria.aceradios.getRadios

/**
 * L'entrée « Revoir les questions de démarrage » des Réglages : relance le questionnaire.
 */
@Composable
internal fun EntreeQuestionsDemarrage() {
    // Read from the current context at each composition, and the click lambda calls relancer on
    // this instance.
    val demarrage = LocalContext.current.getRadios().demarrage
    TextButton(
        onClick = { demarrage.relancer() },
        modifier = Modifier.testTag("a-propos-questions-demarrage"),
    ) { Text("Revoir les questions de démarrage") }
}
