/*
 * Shows a confirmation dialog that wipes all stored excerpts, and formats byte counts for display.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import fr.talraria.aceradios.R
import fr.talraria.aceradios.lecture.LecteurExtrait
import fr.talraria.aceradios.radios

import java.util.Locale

import kotlinx.coroutines.launch

/**
 * Byte threshold (1024 × 1024) where mo switches units: 2048 gives "2 Ko", 1_048_575 truncates to
 * "1023 Ko", and 1_572_864 gives "1,5 Mo" with the French decimal comma.
 */
private const val QUOTA_MO = 1_048_576L

/**
 * Une seule action : effacer tous les extraits.
 */
@Composable
fun DialogueEffacerExtraits(fermer: () -> Unit) {
    // The deletion runs in the app object's portee rather than in a scope owned by this dialog.
    val app = LocalContext.current.radios
    // On confirm, playback stops first, then deletion is launched, and the dialog closes without
    // waiting for effacerTout to finish.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(onClick = {
                LecteurExtrait.arreter()
                app.portee.launch { app.extraits.effacerTout() }
                fermer()
            }) { Text("Effacer tous les extraits") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text(stringResource(R.string.action_annuler)) } },
        title = { Text("Effacer les extraits ?") },
        text = {
            Text(
                "Les épisodes seront de nouveau téléchargés au prochain lancement. " +
                    "Un épisode en cours de lecture sera stoppé."
            )
        },
    )
}

/** Octets → libellé court (Ko / Mo). */
fun mo(octets: Long): String =
    if (octets < QUOTA_MO) "${octets / 1024} Ko"
    else String.format(Locale.FRANCE, "%.1f Mo", octets / 1_048_576.0)
