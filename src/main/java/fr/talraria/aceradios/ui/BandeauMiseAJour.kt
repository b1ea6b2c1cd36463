/*
 * Draws the in-app update banner from the state flow of MiseAJourApp, choosing on each
 * recomposition what to show from the current etape and proposition. A permission dialog appears
 * whenever the etape is Autorisation, apart from the card. The card shows the proposed version,
 * its coming news items, download progress or an install hint, and the action buttons. Taps call
 * back into MiseAJourApp (mettreAJour in a coroutine, ignorer, annuler, ouvrirAutorisation), whose
 * new state flows back here. libelleGenre turns a news item's genre into the spelling listed in
 * QuoiDeNeuf.GENRES for the bullet lines.
 */
package fr.talraria.aceradios.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.CanalBeta
import fr.talraria.aceradios.coeur.QuoiDeNeuf
import fr.talraria.aceradios.maj.Etape
import fr.talraria.aceradios.maj.MiseAJourApp
import kotlinx.coroutines.launch

/**
 * Bandeau de mise à jour (`messageRequis` = false par défaut) : il porte tout le flux —
 * téléchargement, installation, autorisation — ainsi que le message d'explication.
 */
@Composable
fun BandeauMiseAJour(maj: MiseAJourApp, messageRequis: Boolean = false) {
    // Collection follows the lifecycle, so while the screen is below STARTED the state is not
    // collected and the banner shows the last value it read.
    val etat by maj.etat.collectAsStateWithLifecycle()
    // The update actions need an Activity. In any other context the function returns at once and
    // draws nothing, not even the permission dialog.
    val activity = LocalContext.current as? Activity ?: return
    val scope = rememberCoroutineScope()
    val programme = etat.proposition.programme
    val etape = etat.etape

    // This check runs before the visibility check, so the dialog can appear even when the card is
    // hidden. Tapping outside and Annuler both end in annuler().
    if (etape == Etape.Autorisation) {
        AlertDialog(
            onDismissRequest = { maj.annuler() },
            confirmButton = {
                TextButton(onClick = { maj.ouvrirAutorisation(activity) }) {
                    Text("Ouvrir les réglages")
                }
            },
            dismissButton = {
                TextButton(onClick = { maj.annuler() }) { Text("Annuler") }
            },
            title = { Text("Autoriser l'installation") },
            text = {
                Text(
                    "Pour installer la mise à jour, autorisez l'installation " +
                        "depuis la source AceRadios, puis revenez mettre à jour."
                )
            },
        )
    }

    // Apparaît avec la proposition de MAJ ou pendant le téléchargement ; un message seul
    // n'apparaît que si messageRequis.
    val afficher = programme != null
        || etape is Etape.Telechargement
        || (messageRequis && etat.message != null)
    if (!afficher) return

    // A mandatory update switches the card to the error colour and removes the Ignorer button
    // below.
    val obligatoire = etat.proposition.obligatoire
    val couleur = if (obligatoire) MaterialTheme.colorScheme.errorContainer
    else MaterialTheme.colorScheme.secondaryContainer
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = couleur),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (programme != null) {
                Text(
                    when {
                        obligatoire ->
                            "Cette version n'est plus prise en charge par le site : " +
                                "installez la version ${programme.version}."
                        programme.beta -> CanalBeta.titreBandeau(programme.version)
                        else -> "Nouvelle version ${programme.version} disponible"
                    },
                    style = MaterialTheme.typography.titleSmall,
                )
                // Keyed on programme, so the list is rebuilt only when the proposal changes, not
                // on every progress update.
                val aVenir = remember(programme) {
                    QuoiDeNeuf.aVenir(programme.nouveautes, "2026.12.01.3")
                }
                if (programme.beta) {
                    Text(
                        "Pas encore éprouvée : détails sur la page Applications du site.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                aVenir.forEach { nouveaute ->
                    Text(
                        "• ${nouveaute.genre.libelleGenre()} : ${nouveaute.texte}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            when {
                // These branches exclude each other. While a download or install is in progress,
                // no update button is offered, and the buttons appear only when neither is running
                // and a proposal exists.
                etape is Etape.Telechargement -> {
                    Text(
                        "Téléchargement… ${etape.pourcent} %",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // pourcent is scaled to the 0–1 range the indicator expects; for example, 45
                    // becomes 0.45.
                    LinearProgressIndicator(
                        progress = { etape.pourcent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                etape == Etape.Installation ->
                    Text(
                        "Installation : confirmez sur l'écran d'Android.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                programme != null -> {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The coroutine runs in the composition's scope, so it is cancelled if the
                        // banner leaves composition.
                        Button(onClick = { scope.launch { maj.mettreAJour(activity) } }) {
                            Text("Mettre à jour")
                        }
                        if (!obligatoire) {
                            OutlinedButton(onClick = { maj.ignorer() }) { Text("Ignorer") }
                        }
                    }
                }
            }
            // The message always comes last, under whichever step is shown. A message with no
            // proposal and no download shows the card only when messageRequis is true.
            etat.message?.let {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Le genre d'une nouveauté sous son écriture de [QuoiDeNeuf.GENRES] ; inconnu : le premier. */
fun String.libelleGenre(): String =
    QuoiDeNeuf.GENRES.firstOrNull { it.equals(trim(), ignoreCase = true) } ?: QuoiDeNeuf.GENRES.first()
