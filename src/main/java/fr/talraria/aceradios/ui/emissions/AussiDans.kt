/*
 * Lists the other groups where an episode also appears and lets the user reject each match. The
 * group service comes from the app's radios object and is asked for copies of the episode. Each
 * rejection reports the pair to the service, then bumps a local counter so the remembered list is
 * fetched again. Nothing is drawn when the service is missing or has no copies.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.LibellesGroupes
import fr.talraria.aceradios.getRadios

/**
 * La liste des autres émissions où cet épisode apparaît aussi, chacune avec un
 * bouton pour signaler que ce n'est pas le même épisode.
 */
@Composable
internal fun AussiDans(
    emission: String,
    episode: Episode,
) {
    val context = LocalContext.current
    // A null service ends the composable early, so no list is drawn.
    val service = getRadios(context).emissions.serviceGroupes ?: return
    // Incrémenté après chaque signalement pour recalculer les copies.
    var version by remember { mutableIntStateOf(0) }
    // Recomputed only when the show, the episode id or `version` changes. Each entry is a pair of
    // a group and the matching copy.
    val copies = remember(emission, episode.id, version) {
        service.copies(emission, episode)
    }
    if (copies.isEmpty()) return

    Column(
        modifier = Modifier.testTag("episode-aussi-dans"),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Group names are deduplicated, so copies in "Matin", "Matin" and "Soir" produce the names
        // ["Matin", "Soir"].
        Text(
            text = LibellesGroupes.aussiDans(copies.map { it.first.nom }.distinct()),
            style = MaterialTheme.typography.bodyMedium,
        )
        copies.forEach { (groupe, copie) ->
            TextButton(
                onClick = {
                    service.pasLeMemeEpisode(episode, copie)
                    version++
                },
                modifier = Modifier.testTag("episode-pas-le-meme-${groupe.id}"),
            ) { Text("Ce n'est pas le même épisode que dans ${groupe.nom}") }
        }
    }
}
