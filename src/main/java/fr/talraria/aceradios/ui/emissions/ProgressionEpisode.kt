/*
 * Shows how far an episode has played by asking the remote for its position and duration once per
 * second and keeping both in remembered state. A 0 to 1 fraction is derived from them. When
 * seeking is off, only a progress bar is drawn, and only once the duration is known. When seeking
 * is on, dragging a slider stores a provisional fraction that takes priority over the polled one.
 * On release, that fraction is turned back into a position and sent through allerA.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.delay

/**
 * Position courante d'un épisode, rafraîchie toutes les secondes via
 * [Telecommande.position].
 *
 * - Non déplaçable → barre de progression déterminée, affichée seulement
 *   quand la durée est connue.
 * - Déplaçable ([seekable]) → slider pour aller n'importe où, avec la
 *   position et la durée en dessous.
 */
@Composable
fun ProgressionEpisode(
    telecommande: Telecommande,
    seekable: Boolean,
    modifier: Modifier = Modifier,
) {
    var position by remember { mutableStateOf(0L) }
    var duree by remember { mutableStateOf(0L) }
    // Fraction provisoire pendant le geste utilisateur (-1 = suit la lecture).
    var provisoire by remember { mutableFloatStateOf(-1f) }

    // Keyed on Unit, so the loop starts once and is cancelled at its delay when the composable
    // leaves composition; a null result keeps the previous values.
    LaunchedEffect(Unit) {
        while (true) {
            telecommande.position()?.let { (pos, dur) ->
                position = pos
                duree = dur
            }
            delay(1000)
        }
    }

    // For example, position 30000 and duree 120000 give 0.25; a zero duree gives 0 instead of
    // dividing by zero, and a position past the end is clamped to 1.
    val fraction = if (duree > 0) (position.toFloat() / duree).coerceIn(0f, 1f) else 0f
    if (!seekable) {
        if (duree > 0) {
            LinearProgressIndicator(progress = { fraction }, modifier = modifier
                .fillMaxWidth()
                .testTag("progression-episode"))
        }
        return
    }

    Column(
        modifier = modifier.fillMaxWidth().testTag("progression-episode"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // While a drag is in progress the thumb follows provisoire, so the polling loop cannot
        // pull it back mid-gesture.
        Slider(
            value = if (provisoire >= 0f) provisoire else fraction,
            onValueChange = { provisoire = it },
            enabled = duree > 0,
            onValueChangeFinished = {
                if (duree > 0 && provisoire >= 0f) {
                    // Converts the fraction to a position: 0.5 with duree 120000 seeks to 60000.
                    telecommande.allerA((provisoire * duree).toLong())
                }
                provisoire = -1f
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = FicheEmission.position(
                    if (provisoire >= 0f) (provisoire * duree).toLong() else position
                ),
                style = MaterialTheme.typography.labelMedium,
            )
            // This empty weighted text takes the free width, pushing the duration label to the
            // right edge.
            Text("", modifier = Modifier.weight(1f))
            Text(
                text = if (duree > 0) FicheEmission.position(duree) else "",
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
