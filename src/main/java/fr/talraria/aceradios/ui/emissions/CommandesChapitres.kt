/*
 * Shows two text buttons that move playback to the previous or next chapter of the given list.
 * Each click reads the current position from telecommande, asks ChapitresEpisode for a target, and
 * passes it to allerA only when one comes back.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import fr.talraria.aceradios.coeur.emissions.Chapitre
import fr.talraria.aceradios.coeur.emissions.ChapitresEpisode
import fr.talraria.aceradios.ui.Telecommande

/**
 * Boutons « chapitre précédent / suivant », affichés quand l'épisode a des chapitres.
 * Le chapitre courant est déduit de la position donnée par [telecommande] (0 à défaut).
 */
@Composable
fun CommandesChapitres(chapitres: List<Chapitre>, telecommande: Telecommande) {
    // An empty list returns before composing anything, so no row of buttons appears.
    if (chapitres.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // The position is read when the button is clicked, not at composition, and falls back to 0
        // when position() is null. A null from precedent exits the click lambda through
        // return@TextButton, so no seek happens.
        TextButton(
            onClick = {
                val position = telecommande.position()?.first ?: 0L
                telecommande.allerA(ChapitresEpisode.precedent(chapitres, position) ?: return@TextButton)
            },
            modifier = Modifier.testTag("chapitre-precedent"),
        ) { }
        // This works like the previous-chapter button but uses suivant. When that returns null,
        // for instance past the last chapter, the click does nothing.
        TextButton(
            onClick = {
                val position = telecommande.position()?.first ?: 0L
                telecommande.allerA(ChapitresEpisode.suivant(chapitres, position) ?: return@TextButton)
            },
            modifier = Modifier.testTag("chapitre-suivant"),
        ) { }
    }
}
