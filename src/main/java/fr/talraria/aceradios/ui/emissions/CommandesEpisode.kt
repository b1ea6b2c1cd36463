/*
 * Draws the playback controls for the current episode from state exposed by EtatLecture and the
 * configured skip durations. Each value is collected with collectAsStateWithLifecycle, so a change
 * recomposes the controls. Two rows are emitted: an optional banner for a condensed ad, then a
 * horizontally scrolling row of buttons. Clicks go to the Telecommande, except for cancelling a
 * noted ad, which emits on EtatLecture.retirerPubNotee, and listing the episode's ads, which goes
 * through Navigation.
 */
package fr.talraria.aceradios.ui.emissions

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.launch

/**
 * Narrower horizontal padding for the text buttons of the scrolling row, so that more of them fit
 * before scrolling is needed.
 */
private val SERRE = PaddingValues(horizontal = 8.dp)

/**
 * Bandeau de commandes propre à un épisode : annonce d'une pub condensée (réécouter, « pas une
 * pub »), puis une ligne défilante avec passer la pub, recul / avance du saut configuré,
 * « plus tard », signalement d'une pub, annulation de la pub notée et accès aux pubs de l'épisode.
 */
@Composable
fun CommandesEpisode(telecommande: Telecommande) {
    // Non-null only when an ad is detected in the episode, and only then does the "Passer pub"
    // button appear.
    val pub = EtatLecture.pubEpisode.collectAsStateWithLifecycle().value
    val contexte = LocalContext.current
    // Both skip durations are in seconds and are collected as state, so button labels and jump
    // sizes follow changes to the settings.
    val reglages = getRadios(contexte).emissions.reglages
    val sautAvant by reglages.sautAvantS.collectAsStateWithLifecycle()
    val sautArriere by reglages.sautArriereS.collectAsStateWithLifecycle()
    // Scope tied to this composition, needed to call the suspending signalerPub from a click; its
    // coroutines are cancelled when the controls leave the composition.
    val portee = rememberCoroutineScope()
    val condensee = EtatLecture.pubCondensee.collectAsStateWithLifecycle().value
    // The banner is emitted only while a condensed ad is present, and always before the main row.
    if (condensee != null) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("episode-condensee"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A non-filling weight lets a long label shrink with an ellipsis so the buttons beside
            // it stay visible, without stretching a short label.
            Text(
                condensee.libelle,
                Modifier.weight(1f, fill = false),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                onClick = telecommande::reecouterPub,
                Modifier.testTag("episode-reecouter"),
            ) { Libelle("Réécouter") }
            // The "Pas une pub" choice is withheld when the condensed ad is marked generique.
            if (!condensee.generique) {
                TextButton(
                    onClick = telecommande::pasUnePubCondensee,
                    Modifier.testTag("episode-pas-une-pub"),
                ) { Libelle("Pas une pub") }
            }
        }
    }
    Row(
        Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp)
            .testTag("episode-commandes"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ad value read at this composition is the one handed to passerPub.
        pub?.let {
            FilledTonalButton(
                onClick = { telecommande.passerPub(it) },
                Modifier.testTag("episode-passer-pub"),
            ) { Libelle("Passer pub") }
        }
        // Seconds are turned into milliseconds and negated to move back, so a backward skip of 15
        // calls avancer(-15000).
        TextButton(
            onClick = { telecommande.avancer(-sautArriere * 1000L) },
            Modifier.testTag("episode-moins"),
            contentPadding = SERRE,
        ) { Libelle("−$sautArriere s") }
        // Same conversion without the sign, so a forward skip of 30 calls avancer(30000).
        TextButton(
            onClick = { telecommande.avancer(sautAvant * 1000L) },
            Modifier.testTag("episode-plus-30"),
            contentPadding = SERRE,
        ) { Libelle("+$sautAvant s") }
        // Shown only while the current episode can be postponed.
        if (EtatLecture.reportable.collectAsStateWithLifecycle().value) {
            TextButton(
                onClick = telecommande::plusTard,
                Modifier
                    .testTag("episode-plus-tard")
                    .semantics {
                        // Gives accessibility services the full meaning of the short "Plus tard"
                        // label.
                        contentDescription =
                            "Plus tard : passer à l'épisode suivant et revenir à celui-ci ensuite, sans le marquer écouté"
                    },
                contentPadding = SERRE,
            ) { Libelle("Plus tard") }
        }
        TextButton(
            onClick = {
                portee.launch {
                    // The report runs in the coroutine and its returned message is shown as a long
                    // toast in the context captured at composition.
                    val message = telecommande.signalerPub()
                    Toast.makeText(contexte, message, Toast.LENGTH_LONG).show()
                }
            },
            Modifier.testTag("episode-etait-une-pub"),
            contentPadding = SERRE,
        ) { Libelle("C'était une pub") }
        // tryEmit is used because onClick is not a suspending context. The button exists only
        // while an ad note can be cancelled.
        EtatLecture.pubNotee.collectAsStateWithLifecycle().value?.let { annulable ->
            TextButton(
                onClick = { EtatLecture.retirerPubNotee.tryEmit(annulable) },
                Modifier.testTag("episode-annuler-pub"),
                contentPadding = SERRE,
            ) { Libelle("Annuler") }
        }
        // Listed only when the episode has at least one ad range, with the count in the label, so
        // three ranges show "Pubs (3)".
        EtatLecture.pubsEpisode.collectAsStateWithLifecycle().value?.takeIf { it.plages.isNotEmpty() }?.let { pubs ->
            TextButton(
                onClick = { Navigation.ouvrir(Destination.pubsEpisode(pubs.episode)) },
                Modifier.testTag("episode-pubs"),
                contentPadding = SERRE,
            ) { Libelle("Pubs (${pubs.plages.size})") }
        }
    }
}

/** Libellé de commande sur une seule ligne, sans retour à la ligne. */
@Composable
private fun Libelle(texte: String) = Text(texte, maxLines = 1, softWrap = false)
