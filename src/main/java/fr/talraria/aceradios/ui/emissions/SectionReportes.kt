/*
 * Shows the postponed episodes as a Compose section that reads the reportes list from the radios
 * object and draws nothing while that list is empty. SectionReportes owns the removal logic and
 * passes it, with each entry's index, to LigneReporte, which draws one row. A row's play button
 * looks up the emission and passes it to the remote control. Its close button removes the entry at
 * once and shows a snackbar whose undo action puts the entry back at the index it had.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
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
import fr.talraria.aceradios.coeur.emissions.EpisodeReporte
import fr.talraria.aceradios.coeur.emissions.LibellesPlusTard
import fr.talraria.aceradios.ui.LocalTelecommande
import fr.talraria.aceradios.ui.Telecommande

import kotlinx.coroutines.launch

/**
 * Liste des épisodes reportés, avec reprise et retrait annulable.
 * Section masquée tant que rien n'est reporté.
 */
@Composable
fun SectionReportes(snack: SnackbarHostState) {
    val radios = LocalContext.current.getRadios()
    // The list is collected with lifecycle awareness, so each new value recomposes the section
    // with the current entries.
    val reportes by radios.reportes.liste.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // The collection and the scope above still run when the list is empty, so the section
    // reappears as soon as an entry is added.
    if (reportes.isEmpty()) return

    // Removal happens before the snackbar is shown, so the list updates at once. Position is the
    // on-screen index at click time: removing the third row passes 2, and undo calls
    // remettre(reporte, 2).
    fun retirer(reporte: EpisodeReporte, position: Int) {
        radios.reportes.retirer(reporte.emission, reporte.episode, reporte.cle)
        scope.launch {
            // Closing any snackbar already shown lets this one appear without waiting. A closed
            // undo snackbar returns Dismissed, so the earlier removal can no longer be undone.
            snack.currentSnackbarData?.dismiss()
            // Suspends until the user taps the action, the snackbar is dismissed, or the Long
            // duration runs out. Only the action result restores the entry.
            val result = snack.showSnackbar(
                message = "Retiré des reportés : ${reporte.titre}",
                actionLabel = "↶ Annuler",
                duration = SnackbarDuration.Long,
            )
            if (result == SnackbarResult.ActionPerformed) {
                radios.reportes.remettre(reporte, position)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("section-reportes"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = "Reportés (${reportes.size})",
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = "Ils reviennent, le plus ancien d'abord, à la fin de l'épisode suivant, à leur position.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The list is capped at 220dp and scrolls past that, so a long list does not push the rest
        // of the screen away.
        Column(
            modifier = Modifier
                .heightIn(max = 220.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // The index from forEachIndexed is the position that undo restores.
            reportes.forEachIndexed { position, reporte ->
                LigneReporte(reporte, position, ::retirer)
            }
        }
    }
}

/** Une ligne de reporté : logo, titre, émission et position de reprise, et deux actions. */
@Composable
private fun LigneReporte(
    reporte: EpisodeReporte,
    position: Int,
    onRetirer: (EpisodeReporte, Int) -> Unit,
) {
    val radios = LocalContext.current.getRadios()
    val telecommande = LocalTelecommande.current

    // Test tags include the episode, so tests can reach each row and its two buttons.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .testTag("reporte-${reporte.episode}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImageEmission(reporte.image, reporte.nomEmission, Modifier.size(40.dp))
        Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(
                text = reporte.titre.ifBlank { "Épisode" },
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only an empty show name is dropped, which avoids a leading separator. With
            // nomEmission equal to "", the line reads just "reprise …". The reprise part is never
            // empty.
            Text(
                text = listOf(
                    reporte.nomEmission,
                    "reprise ${LibellesPlusTard.position(reporte.positionMs)}",
                ).filter(String::isNotEmpty).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Lance l'épisode via la télécommande, si l'émission est connue.
        IconButton(
            onClick = {
                val emission = radios.emissions.trouver(reporte.emission) ?: return@IconButton
                telecommande?.ecouterEpisode(emission, reporte.episode, false)
            },
            modifier = Modifier.testTag("reporte-reprendre-${reporte.episode}"),
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = "Reprendre ${reporte.titre}")
        }
        IconButton(
            onClick = { onRetirer(reporte, position) },
            modifier = Modifier.testTag("reporte-retirer-${reporte.episode}")
                .semantics { contentDescription = "Retirer des reportés : ${reporte.titre}" },
        ) {
            // The button's semantics already carry the description, so the icon has none and is
            // not announced twice.
            Icon(Icons.Filled.Close, contentDescription = null)
        }
    }
}
