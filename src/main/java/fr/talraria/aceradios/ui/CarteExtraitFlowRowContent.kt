/*
 * Draws the action buttons for one recorded clip inside a FlowRow: a play/stop toggle, a
 * recognition trigger with a progress spinner, a manual-entry button and an optional delete
 * button. The caller supplies shared state. `enLecture` holds the id of the clip now playing,
 * `etat` holds this clip's recognition progress, and `saisie` is a flag that the "Saisir" button
 * sets. Recognition and deletion run as coroutines on `app.portee`, so clicks return at once.
 */
package fr.talraria.aceradios.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.extraits.Extrait
import fr.talraria.aceradios.lecture.EtatExtrait
import fr.talraria.aceradios.lecture.LecteurExtrait
import kotlinx.coroutines.launch

private class CarteExtraitFlowRowContent(
    private val context: Context,
    private val extrait: Extrait,
    private val etat: EtatExtrait?,
    private val app: RadiosApp,
    private val saisie: MutableState<Boolean>,
    private val supprimer: Boolean,
    private val enLecture: State<String?>
) {
    @Composable
    fun FlowRowScope.invoke() {
        OutlinedButton(
            onClick = { LecteurExtrait.basculer(context, extrait) },
            modifier = Modifier.testTag("extrait-reecouter")
        ) {
            // The label follows `enLecture`: if it holds "a1" and this clip's id is "a1", the
            // button reads "■ Arrêter"; any other value, including null, gives the replay text.
            Text(if (enLecture.value == extrait.id) "■ Arrêter" else "▶ Réécouter l'extrait")
        }
        // Enabled when `etat` is null or not in progress, so this button cannot start a second
        // recognition while `enCours` is true.
        OutlinedButton(
            onClick = { app.portee.launch { app.reconnaissanceExtraits.reconnaitre(extrait) } },
            enabled = etat == null || !etat.enCours,
            modifier = Modifier.testTag("extrait-reconnaitre")
        ) {
            if (etat != null && etat.enCours) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            // The two leading spaces put a gap between the spinner and the progress message.
            Text(
                if (etat != null && etat.enCours) "  ${etat.message}" else "Reconnaître l'extrait"
            )
        }
        TextButton(
            onClick = { saisie.value = true },
            content = {
                Text("Saisir")
            }
        )
        // Delete appears only when the caller passes `supprimer` as true.
        if (supprimer) {
            // Erasing happens in a coroutine after the synchronous stop, so playback ends before
            // the clip is removed.
            TextButton(
                onClick = {
                    // Stop playback first if this clip is the one currently playing
                    if (enLecture.value == extrait.id) LecteurExtrait.arreter()
                    app.portee.launch { app.extraits.effacer(extrait.id) }
                },
                content = {
                    Text("Supprimer")
                }
            )
        }
    }
}
