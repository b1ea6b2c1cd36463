/*
 * Builds the listening-queue tab from two lifecycle-aware flows, the queue entries and the
 * followed shows, and picks one of three layouts. With no followed show it shows an invitation.
 * From 600dp of width it shows priorities beside the queue, and below that it stacks them. Row
 * removal goes through one callback that removes the entry at once, then offers an undo snackbar
 * that puts it back at its former index. Priority chips toggle a show's priority, then refill the
 * queue on the IO dispatcher. The new-entries banner takes an optional see action and is called
 * here with null.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.RadiosApp
import androidx.compose.material3.SnackbarResult
import fr.talraria.aceradios.coeur.emissions.EntreeFile
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.FileEcoute
import fr.talraria.aceradios.ui.LocalTelecommande
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Largeur à partir de laquelle les priorités et la file s'affichent côte à côte. */
private val LARGE = 600.dp

@Composable
fun OngletFile(versMesEmissions: () -> Unit) {
    val app = LocalContext.current.radios
    val file by app.fileEcoute.file.collectAsStateWithLifecycle()
    val suivis by app.suivisEmissions.suivis.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The entry is removed before the snackbar is shown, so the list updates without waiting. The
    // row index is captured so that undo can restore the same position. The snackbar coroutine
    // runs in the composition's scope and is cancelled if the tab leaves composition.
    val retire: (EntreeFile, Int) -> Unit = { e, i ->
        app.fileEcoute.retirer(e.episode, e.cle)
        scope.launch {
            annonceRetrait(snack, e, app, i)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .testTag("onglet-file"),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The empty-followed check comes first, so even a wide screen with followed shows
            // absent gets the invitation, and any entries already in the queue are not listed in
            // that case.
            when {
                // Aucune émission suivie : on invite à en suivre une.
                suivis.isEmpty() -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SectionReportes(snack)
                    Text("La file se remplit avec vos émissions suivies.", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Suivez une émission, puis marquez-la prioritaire : ses nouveaux épisodes arriveront ici d'eux-mêmes.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(
                        onClick = versMesEmissions,
                        modifier = Modifier.testTag("file-vers-mes-emissions"),
                    ) { Text("Voir mes émissions") }
                }

                // En grand écran, les priorités passent dans une colonne à gauche de la file.
                maxWidth >= LARGE -> Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The width left after padding and gap is split 0.4/0.6. For example, at
                    // 700dp, 700 − 24 − 12 = 664 gives about 266dp for priorities and 398dp for
                    // the queue. The priorities column scrolls on its own so that many chips
                    // cannot push the queue away.
                    Column(
                        modifier = Modifier
                            .weight(0.4f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) { Priorites() }
                    // This inner Column gives ContenuFile a vertical weight scope, so its
                    // weight(1f) stretches it to the full height of the row.
                    Column(Modifier.weight(0.6f)) {
                        ContenuFile(file, retire, snack, Modifier.weight(1f))
                    }
                }

                else -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Priorites()
                    // weight(1f) gives the queue whatever height remains below the priorities, so
                    // its LazyColumn scrolls inside that space instead of growing past the screen.
                    ContenuFile(file, retire, snack, Modifier.weight(1f))
                }
            }
        }

        // Declared after the content inside the same Box, the host draws on top of every layout at
        // the bottom centre, and both the removal and undo messages appear there.
        SnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun Priorites() {
    val app = LocalContext.current.radios
    // Collects the followed shows itself, so the chips recompose whenever a priority changes.
    val suivis by app.suivisEmissions.suivis.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    Text("Émissions prioritaires", style = MaterialTheme.typography.titleSmall)
    Text(
        "Leurs nouveaux épisodes se mettent seuls dans la file.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Une puce par émission suivie : elle dit si ses nouveaux épisodes entrent seuls dans la file.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        suivis.forEach { suivi ->
            val emission = app.emissions.trouver(suivi.id) ?: return@forEach
            val nom = emission.nom ?: return@forEach
            // The toggle negates the priority read at this composition, which is the state the
            // chip shows. The refill runs afterwards on the IO dispatcher so the click handler
            // does not wait for it.
            FilterChip(
                selected = suivi.prioritaire,
                onClick = {
                    app.suivisEmissions.changerPriorite(suivi.id, !suivi.prioritaire)
                    scope.launch(Dispatchers.IO) { annoncePriorite(app) }
                },
                label = { Text(nom) },
                modifier = Modifier.testTag("priorite-${suivi.id}"),
            )
        }
    }
}

@Composable
private fun ContenuFile(
    file: List<EntreeFile>,
    retire: (EntreeFile, Int) -> Unit,
    snack: SnackbarHostState,
    modifier: Modifier,
) {
    val app = LocalContext.current.radios
    val telecommande = LocalTelecommande.current
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Passing null here means the banner offers OK, which marks the new entries as seen,
        // rather than a see button.
        BandeauNouveauxFile(null)
        SectionReportes(snack)
        if (file.isEmpty()) {
            Text("Votre file est vide.", style = MaterialTheme.typography.titleMedium)
            Text(
                "Ajoutez un épisode depuis la fiche d'une émission, ou marquez une émission prioritaire.",
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Playback starts with the first entry. Nothing happens if that entry's show is not
            // found or no remote is provided.
            Button(
                onClick = {
                    val premier = file.firstOrNull() ?: return@Button
                    val emission = app.emissions.trouver(premier.emission) ?: return@Button
                    telecommande?.ecouterEpisode(emission, premier.episode, false)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("file-ecouter"),
            ) {
                Icon(Icons.Filled.PlayArrow, null)
                // The label counts every entry, for example "Écouter la file (3)" for three
                // entries.
                Text("  Écouter la file (${file.size})")
            }
            LazyColumn(modifier = Modifier.weight(1f).testTag("liste-file")) {
                // The key joins episode and show, so the same episode id under two shows still
                // gets distinct keys, which LazyColumn requires to be unique. The index is passed
                // down for moving and removing.
                itemsIndexed(file, key = { _, e -> "${e.episode}|${e.emission}" }) { i, e ->
                    LigneFile(e, i, file.size, retire)
                }
            }
        }
    }
}

@Composable
private fun LigneFile(
    e: EntreeFile,
    index: Int,
    count: Int,
    retire: (EntreeFile, Int) -> Unit,
) {
    val app = LocalContext.current.radios
    val telecommande = LocalTelecommande.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag("file-${e.episode}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImageEmission(e.image, e.nomEmission, Modifier.size(48.dp))
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            TextButton(
                onClick = {
                    val emission = app.emissions.trouver(e.emission) ?: return@TextButton
                    telecommande?.ecouterEpisode(emission, e.episode, false)
                },
                modifier = Modifier.semantics { contentDescription = "Écouter ${e.titre}" },
            ) {
                Text(
                    e.titre,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Empty parts are dropped before joining. For example, name "Midi" with an empty date
            // gives "Midi", and a new entry with both parts gives "Midi · date · nouveau".
            Text(
                listOf(e.nomEmission, FicheEmission.date(e.date))
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ") + if (e.nouveau) " · nouveau" else "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Moves use the index from this composition. Up is disabled on the first row and down on
        // the last row, so these buttons never ask deplacer to move past either end.
        IconButton(
            onClick = { app.fileEcoute.deplacer(index, -1) },
            enabled = index > 0,
            modifier = Modifier.testTag("file-monter-${e.episode}"),
        ) { Icon(Icons.Filled.KeyboardArrowUp, null) }
        IconButton(
            onClick = { app.fileEcoute.deplacer(index, 1) },
            enabled = index < count - 1,
            modifier = Modifier.testTag("file-descendre-${e.episode}"),
        ) { Icon(Icons.Filled.KeyboardArrowDown, null) }
        IconButton(
            onClick = { retire(e, index) },
            modifier = Modifier.testTag("file-retirer-${e.episode}"),
        ) { Icon(Icons.Filled.Close, null) }
    }
}

/**
 * Bandeau des nouvelles entrées de la file, avec de quoi les garder (OK) ou les défaire (Annuler).
 *
 * Avec [voir], un bouton Voir remplace OK. `null` sur l'onglet File.
 */
@Composable
fun BandeauNouveauxFile(voir: (() -> Unit)?) {
    val app = LocalContext.current.radios
    val file by app.fileEcoute.file.collectAsStateWithLifecycle()
    // The banner counts new entries from its own collection of the queue and renders nothing when
    // that count is zero.
    val nouveaux = FileEcoute.nombreNouveaux(file)
    if (nouveaux == 0) return

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bandeau-file"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(
                FileEcoute.accroche(nouveaux),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // With a see action, that action replaces OK, so the new entries are not marked as
                // seen from this button. Annuler is offered in both cases.
                if (voir != null) {
                    TextButton(onClick = { voir() }, modifier = Modifier.testTag("bandeau-file-voir")) { Text("Voir") }
                } else {
                    TextButton(
                        onClick = { app.fileEcoute.vues() },
                        modifier = Modifier.testTag("bandeau-file-ok"),
                    ) { Text("OK") }
                }
                TextButton(
                    onClick = { app.fileEcoute.annulerNouveaux() },
                    modifier = Modifier.testTag("bandeau-file-annuler"),
                ) { Text("Annuler") }
            }
        }
    }
}

/** Annonce le retrait de [e] de la file ; « Annuler » la remet à sa place [i]. */
private suspend fun annonceRetrait(snack: SnackbarHostState, e: EntreeFile, app: RadiosApp, i: Int) {
    // showSnackbar suspends until the snackbar is dismissed or its action is pressed. Only the
    // action restores the entry, and a dismissal leaves the removal in place.
    if (snack.showSnackbar("Retiré de la file", actionLabel = "Annuler") == SnackbarResult.ActionPerformed) {
        app.fileEcoute.remettre(e, i)
    }
}

/** Une priorité changée remplit à nouveau la file. */
private suspend fun annoncePriorite(app: RadiosApp) {
    // Runs on the IO dispatcher from the chip click, after the priority change has already been
    // applied.
    app.emissions.remplirFile()
}
