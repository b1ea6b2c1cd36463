/*
 * Shows the podcast moments the user has kept, as a scrolling list read from a state flow in the
 * app object. Each row can replay its moment or remove it. Replay first finds the episode from the
 * moment's key, then calls ecouterInstant and reports the resulting position in a snackbar.
 * Removal takes the moment out of the store right away and shows a long snackbar whose undo action
 * puts it back. All snackbar work runs in one coroutine scope tied to this screen.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.emissions.InstantPartage
import fr.talraria.aceradios.coeur.emissions.InstantRetenu
import fr.talraria.aceradios.emissions.episodeDeCle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.launch

/**
 * Les instants podcast retenus : on les voit, on les réécoute, on en retire.
 * Le retrait est rattrapable (« Annuler »).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranInstants(telecommande: Telecommande, retour: () -> Unit) {
    // The list is collected with the lifecycle, so collection pauses while the screen is not at
    // least started, and any change to the store recomposes the rows.
    val app = LocalContext.current.radios
    val liste by app.instants.liste.collectAsStateWithLifecycle()
    // Both are remembered, so recomposition keeps the same snackbar host and scope. Snackbars are
    // shown inside launched coroutines because showSnackbar suspends until the message ends.
    val messages = remember { SnackbarHostState() }
    val portee = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Instants retenus") },
                navigationIcon = { IconButton(onClick = retour, content = { Text("←") }) },
            )
        },
        snackbarHost = { SnackbarHost(messages) },
    ) { marges ->
        Box(
            modifier = Modifier.padding(marges).fillMaxSize()
                .testTag("ecran-instants"),
            contentAlignment = Alignment.TopStart,
        ) {
            // With no moments kept, a hint explaining how to keep one replaces the list.
            if (liste.isEmpty()) {
                Text(
                    "Aucun instant retenu. Pendant un podcast, « Partager cet instant » puis « Retenir " +
                        "pour plus tard ».",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(16.dp).testTag("instants-vide"),
                )
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Clé stable : l'id de l'instant.
                    items(liste, key = { it.id }) { retenu ->
                        LigneInstant(
                            retenu = retenu,
                            onEcouter = {
                                val lien = app.emissions.episodeDeCle(retenu.cle)
                                if (lien != null) {
                                    // Playback and its snackbar run in the remembered scope, so
                                    // leaving the screen cancels them. The snackbar text comes
                                    // from the position value that ecouterInstant returns.
                                    portee.launch {
                                        val position = ecouterInstant(
                                            telecommande, app, lien.emission,
                                            lien.episode.id, retenu.tMs, retenu.exact,
                                        )
                                        messages.showSnackbar(position.libelle())
                                    }
                                } else {
                                    // episodeDeCle gave no link for this key, so nothing plays and
                                    // the user is told to follow the show instead.
                                    portee.launch {
                                        messages.showSnackbar(
                                            "Cette émission n'est plus suivie ici : suivez-la pour " +
                                                "écouter cet instant.",
                                        )
                                    }
                                }
                            },
                            onRetirer = {
                                val retire = app.instants.retirer(retenu.id)
                                if (retire != null) {
                                    // A snackbar is shown only when retirer actually returned
                                    // something. A null result, for example from a second tap on
                                    // an item already gone, shows no message.
                                    portee.launch {
                                        // The call suspends until the snackbar is dismissed, times
                                        // out after the long duration, or its action is pressed.
                                        val rep = messages.showSnackbar(
                                            message = "Instant retiré.",
                                            actionLabel = "↶ Annuler",
                                            duration = SnackbarDuration.Long,
                                        )
                                        // Only the undo action restores the item, passing back
                                        // both halves of the pair that retirer returned. A
                                        // dismissal or timeout leaves the removal in place.
                                        if (rep == SnackbarResult.ActionPerformed) {
                                            app.instants.remettre(retire.first, retire.second)
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One row of the list. Tapping anywhere on the row and tapping the ▶ button both call the same
 * onEcouter callback. Test tags carry the moment's id so tests can target a given row.
 */
@Composable
private fun LigneInstant(
    retenu: InstantRetenu,
    onEcouter: () -> Unit,
    onRetirer: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onEcouter)
            .padding(start = 16.dp)
            .testTag("instant-${retenu.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight lets the text column take the width left over, so the two buttons keep their
        // natural size at the end of the row.
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            // A blank title, spaces included, is shown as "Épisode".
            Text(
                retenu.titre.ifBlank { "Épisode" },
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
            )
            // An inexact moment gets an "environ " prefix. With exact false, the text is "environ
            // " followed by libelleMoment(tMs); with exact true, it is the bare label.
            Text(
                (if (retenu.exact) "" else "environ ") + InstantPartage.libelleMoment(retenu.tMs),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The note line is drawn only when the note is non-empty.
            if (retenu.note.isNotEmpty()) {
                Text(
                    retenu.note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        IconButton(
            onClick = onEcouter,
            modifier = Modifier.testTag("instant-ecouter-${retenu.id}"),
            content = { Text("▶") },
        )
        IconButton(
            onClick = onRetirer,
            modifier = Modifier.testTag("instant-retirer-${retenu.id}"),
            content = { Text("✕") },
        )
    }
}
