package fr.talraria.aceradios.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Les licences de l'application et des outils qu'elle utilise. */
@Composable
fun DialogueLicences(fermer: () -> Unit) {
    AlertDialog(
        onDismissRequest = fermer,
        modifier = Modifier.testTag("dialogue-licences"),
        title = { Text("Licences des outils utilisés") },
        text = {
            Text(
                listOf(
                    "acé webRadio : AGPL-3.0-or-later",
                    "AndroidX, Jetpack Compose, Media3 : Apache-2.0",
                    "Coil, kotlinx (coroutines, serialization) : Apache-2.0",
                    "OkHttp : Apache-2.0",
                    "ZXing (codes QR) : Apache-2.0",
                    "Chromaprint, porté en Kotlin : MIT",
                    "libswresample, porté en Kotlin : LGPL-2.1 ou ultérieure",
                ).joinToString("\n"),
                modifier = Modifier.verticalScroll(rememberScrollState()),
                style = MaterialTheme.typography.bodySmall,
            )
        },
        confirmButton = { TextButton(onClick = fermer) { Text("Fermer") } },
    )
}
