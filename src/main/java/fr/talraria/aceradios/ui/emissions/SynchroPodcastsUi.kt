/*
 * Compose UI for podcast synchronisation: a card that offers to resume an episode started on
 * another device, and two dialogs, one asking consent to sync and one settling conflicting
 * playback positions. Both entry points read the same `app.synchroPodcasts.ui` state through
 * `collectAsStateWithLifecycle`, so they recompose whenever that state changes. Every user answer
 * goes back through `repondre` or `repondreQuestion`. `rememberRepriseAilleurs` returns either a
 * ready-made card or null, so the caller decides where to place it. `positionLisible` formats
 * every position shown.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.synchro.RepriseAilleurs
import fr.talraria.aceradios.ui.LocalTelecommande

/**
 * Truncates to whole seconds and clamps negatives to 0, then picks the format by length. For
 * example, 65 500 ms gives 65 s, shown as "1:05", and 3 725 000 ms gives 3725 s, shown as
 * "1:02:05".
 */
fun positionLisible(ms: Long): String {
    val sec = (ms / 1000).coerceAtLeast(0)
    return if (sec >= 3600) {
        String.format("%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60)
    } else {
        String.format("%d:%02d", sec / 60, sec % 60)
    }
}

/** Suggestion « Reprendre un épisode déjà commencé sur un autre appareil ». */
@Composable
fun rememberRepriseAilleurs(disponible: Boolean): (@Composable () -> Unit)? {
    val app = getRadios(LocalContext.current)
    // The state is collected before any early return, so the subscription happens on every
    // composition whether or not `disponible` is set.
    val ui by app.synchroPodcasts.ui.collectAsStateWithLifecycle()
    val ailleurs = ui.reprise ?: return null
    if (!disponible) return null
    // Returns null when the suggested emission id matches no known emission, so a card is never
    // built without a name.
    val emission = app.emissions.trouver(ailleurs.emission) ?: return null
    // The lambda captures the suggestion and name from this composition, and the caller gets fresh
    // ones each time this recomposes.
    return { CarteRepriseAilleurs(ailleurs, emission.nom) }
}

@Composable
private fun CarteRepriseAilleurs(
    ailleurs: fr.talraria.aceradios.coeur.emissions.synchro.RepriseAilleurs,
    nomEmission: String,
) {
    val app = getRadios(LocalContext.current)
    val telecommande = LocalTelecommande.current
    // Joins the same two strings the card displays, so a screen reader announces the whole card as
    // one item.
    val description = "Reprendre — commencé sur ${ailleurs.appareil} : $nomEmission — " +
        "${ailleurs.episode.titre}, à ${positionLisible(ailleurs.positionMs)}"
    // The click looks the emission up again rather than reusing the captured name. If the emission
    // is gone or no telecommande is provided, the click does nothing.
    Card(
        onClick = {
            val emission = app.emissions.trouver(ailleurs.emission)
            if (emission != null) telecommande?.ecouterEpisode(emission, ailleurs.episode.id, false, false)
        },
        modifier = Modifier.fillMaxWidth()
            .semantics { contentDescription = description }
            .testTag("reprendre-ailleurs"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ImageEmission(ailleurs.episode.image, nomEmission, Modifier.size(56.dp))
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.padding(start = 12.dp).size(32.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            // `weight(1f)` gives the text column the width left after the 56 dp image and the
            // icon. Long titles then ellipsize after two lines instead of squeezing the image.
            Column(Modifier.weight(1f).padding(start = 4.dp)) {
                Text(
                    "Reprendre — commencé sur ${ailleurs.appareil}",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    "$nomEmission — ${ailleurs.episode.titre}, à ${positionLisible(ailleurs.positionMs)}",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

/**
 * Les deux dialogues de la synchronisation des podcasts : d'abord la demande d'autorisation
 * (seulement si [disponible]), sinon l'arbitrage de la première position en désaccord.
 */
@Composable
fun DialoguesSynchroPodcasts(disponible: Boolean) {
    val app = getRadios(LocalContext.current)
    val ui by app.synchroPodcasts.ui.collectAsStateWithLifecycle()

    // The consent dialog takes priority: while it is due, no position question is shown even if
    // some are pending. Its `onDismissRequest` is empty, so only the two buttons close it.
    if (disponible && ui.demande) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = { app.synchroPodcasts.repondre(true) },
                    modifier = Modifier.testTag("podcasts-oui"),
                ) { BoutonOui() }
            },
            dismissButton = {
                TextButton(
                    onClick = { app.synchroPodcasts.repondre(false) },
                    modifier = Modifier.testTag("podcasts-non"),
                ) { BoutonNon() }
            },
            title = { TitreSynchro() },
            text = {
                Text(
                    "Ce qui part vers le site de votre compte : les émissions que vous suivez, " +
                        "l'état d'écoute de chaque épisode (écouté, position, durée du fichier, nom " +
                        "de cet appareil) et votre file d'écoute. Les flux privés (avec un jeton) ne " +
                        "partent jamais. Rien ne part avant votre réponse ; vous pourrez couper et " +
                        "effacer dans Réglages." +
                        if (ui.accepteAilleurs)
                            "\n\nC'est déjà accepté sur un autre de vos appareils ; celui-ci " +
                                "n'envoie rien avant votre réponse."
                        else "",
                )
            },
        )
    } else {
        // Only the first pending question is shown at a time. With no questions, nothing is drawn.
        // This branch is also reached when a consent request exists but `disponible` is false.
        val question = ui.questions.firstOrNull() ?: return
        // A blank episode title falls back to a generic phrase so the sentence still reads.
        val titre = question.titre.ifBlank { "cet épisode" }
        // Dismissing the dialog answers false, the same as "Garder ici". Only "Reprendre là-bas"
        // passes true, taking the other device's position.
        AlertDialog(
            onDismissRequest = { app.synchroPodcasts.repondreQuestion(question.cle, false) },
            confirmButton = {
                TextButton(
                    onClick = { app.synchroPodcasts.repondreQuestion(question.cle, false) },
                    modifier = Modifier.testTag("recul-garder"),
                ) { BoutonGarder() }
            },
            dismissButton = {
                TextButton(
                    onClick = { app.synchroPodcasts.repondreQuestion(question.cle, true) },
                    modifier = Modifier.testTag("recul-prendre"),
                ) { BoutonPrendre() }
            },
            title = { TitreRecul() },
            text = {
                Text(
                    "« $titre » : sur ${question.appareil} vous en êtes à " +
                        "${positionLisible(question.laBasMs)}, ici à " +
                        "${positionLisible(question.iciMs)}.",
                )
            },
        )
    }
}

/**
 * Fixed French labels for the dialogs' buttons and titles, each wrapped as its own small
 * composable used by `DialoguesSynchroPodcasts`.
 */
@Composable
private fun BoutonOui() = Text("Synchroniser")

@Composable
private fun BoutonNon() = Text("Pas maintenant")

@Composable
private fun TitreSynchro() = Text("Synchroniser vos podcasts ?")

@Composable
private fun BoutonGarder() = Text("Garder ici")

@Composable
private fun BoutonPrendre() = Text("Reprendre là-bas")

@Composable
private fun TitreRecul() = Text("Deux positions différentes")
