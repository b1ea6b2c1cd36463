/*
 * Shows a panel for sharing the user's followed programmes as an OPML file. The composable
 * collects the follow list to enable the button and show the count. On each tap it asks the
 * emissions store for OPML text and passes it to partager. partager writes the text to a cache
 * subfolder, exposes it through a FileProvider content URI and opens a share chooser. It returns
 * an error message or null, which the panel keeps in state and shows below the button.
 */
package fr.talraria.aceradios.ui.emissions

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import java.io.File

/**
 * Exporte les émissions suivies en OPML. Le fichier est écrit dans le cache
 * de l'appli et partagé via un `FileProvider`.
 */
@Composable
fun PanneauExportOpml() {
    val radios = LocalContext.current.getRadios()
    val contexte = LocalContext.current
    // collectAsStateWithLifecycle only collects while the screen is at least started; the list
    // drives both the button's enabled state and its label.
    val suivis by radios.suivisEmissions.suivis.collectAsStateWithLifecycle()
    // Each tap overwrites this value, so a successful share (null) hides any earlier error.
    var erreur by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Emportez la liste de vos émissions suivies dans une autre " +
                "application de podcasts (fichier .opml).",
            style = MaterialTheme.typography.bodyMedium,
        )

        Button(
            onClick = {
                erreur = partager(contexte, radios.emissions.exporterOpml())
            },
            enabled = suivis.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().testTag("opml-exporter"),
        ) {
            Text(
                if (suivis.isEmpty()) {
                    "Aucune émission suivie à exporter"
                } else {
                    "Partager mes ${suivis.size} émission(s)"
                },
            )
        }

        erreur?.let { message ->
            Text(
                message,
                modifier = Modifier.testTag("opml-export-message"),
                color = MaterialTheme.colorScheme.error,
            )
        }

        Text(
            "Seules les adresses des flux et les noms sont écrits : " +
                "ni positions, ni écoutés.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Écrit l'OPML dans le cache et ouvre le sélecteur de partage. */
private fun partager(contexte: Context, opml: String): String? {
    // The mkdirs result is ignored; if the folder is missing, writeText throws and the runCatching
    // below turns that into an error message.
    val dossier = File(contexte.cacheDir, "partage").apply { mkdirs() }
    // The name is fixed, so each export overwrites the previous file.
    val fichier = File(dossier, "abonnements.opml")
    val ecriture = runCatching { fichier.writeText(opml) }
    if (ecriture.isFailure) return "Le fichier n'a pas pu être écrit."

    // The authority must match a FileProvider declared for this package whose paths cover
    // cache/partage; otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        contexte,
        "${contexte.packageName}.fichiers",
        fichier,
    )
    val envoi = Intent(Intent.ACTION_SEND).apply {
        type = "text/x-opml"
        putExtra(Intent.EXTRA_SUBJECT, "Mes podcasts (OPML)")
        putExtra(Intent.EXTRA_STREAM, uri)
        // ClipData together with the read flag grants the receiving app access to the URI; the
        // flag is also set on the chooser intent.
        clipData = ClipData.newRawUri("abonnements.opml", uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return try {
        contexte.startActivity(
            Intent.createChooser(envoi, "Partager mes émissions")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        // Null means success, which clears the displayed error.
        null
    } catch (_: ActivityNotFoundException) {
        "Aucune application pour partager."
    }
}
