/*
 * Shows a button that opens the description screen for a programme or episode, but only after
 * radios.descriptions.estSans has returned false for that pair. The check runs asynchronously in a
 * LaunchedEffect, and its result is kept in state remembered with the same emission and episode
 * keys. Changing either key therefore resets the state to null and hides the button until the new
 * check answers.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import fr.talraria.aceradios.R
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.ui.Destination
import fr.talraria.aceradios.ui.Navigation

@Composable
fun LienDescription(emission: String, episode: String = "", modifier: Modifier = Modifier,
                    action : () -> Unit = {}) {
    val radios = getRadios(LocalContext.current)
    // null until the description check has completed
    var sans by remember(emission, episode) { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(emission, episode) { sans = radios.descriptions.estSans(emission, episode) }
    // Both null (check still pending) and true hide the button, so it only appears once a definite
    // false has arrived.
    if (sans == false) {
        // The handler runs action before navigating; remembering it with its inputs as keys keeps
        // the same lambda across recompositions.
        val onClick = remember(action, emission, episode) {
            { action(); Navigation.ouvrir(Destination.description(emission, episode)) }
        }
        TextButton(
            onClick,
            modifier.testTag("lien-description"),
        ) { Text(stringResource(R.string.description)) }
    }
}
