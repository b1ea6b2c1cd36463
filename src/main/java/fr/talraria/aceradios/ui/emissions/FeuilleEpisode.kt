/*
 * Builds a modal bottom sheet for one episode of an emission: a header, action buttons, and a
 * scrollable area with notes and chapters. Chapters are loaded into local state and passed, along
 * with the ad ranges announced in the notes, to the private Chapitres composable. Buttons that
 * start playback or mark the episode also call fermer, so the sheet closes. The queue button
 * leaves it open, so its label flips in place. The queue, marking and AussiDans parts appear only
 * when suivie is true.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.Chapitre
import fr.talraria.aceradios.coeur.emissions.ChapitresEpisode
import fr.talraria.aceradios.coeur.emissions.CleEpisode
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.LienInstant
import fr.talraria.aceradios.coeur.emissions.LigneEpisode
import fr.talraria.aceradios.ui.LocalTelecommande

/**
 * Feuille d'un épisode : titre, émission, date et durée, notes, chapitres et
 * pubs annoncées, et les actions — écouter ou reprendre, file d'écoute,
 * marquer écouté.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleEpisode(
    e: Emission,
    l: LigneEpisode,
    suivie: Boolean,
    instant: LienInstant? = null,
    fermer: () -> Unit
) {
    // Chapter loading, queue changes and marking all go through this one radios object.
    val radios = getRadios(LocalContext.current)
    // May be null; the play buttons then skip the ?. call but still run fermer, so the sheet just
    // closes.
    val telecommande = LocalTelecommande.current
    val episode = l.episode
    // Keyed on episode.id so that opening another episode starts from an empty list instead of
    // briefly showing the previous episode's chapters.
    var chapitres by remember(episode.id) { mutableStateOf(emptyList<Chapitre>()) }
    // Restarts whenever episode.chapitres changes; a null reference skips the lookup and orEmpty
    // turns the result into an empty list.
    LaunchedEffect(episode.chapitres) {
        chapitres = episode.chapitres?.let { radios.emissions.chapitres(it) }.orEmpty()
    }
    // A non-null label means there is a position to resume from; that case shows two buttons,
    // otherwise a single Écouter button.
    val reprendre = FicheEmission.reprendre(l.positionMs)
    ModalBottomSheet(onDismissRequest = fermer) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .testTag("feuille-episode"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(episode.titre, style = MaterialTheme.typography.titleLarge)
            // Empty parts are dropped before joining, so an empty date gives "name · duration"
            // with a single separator rather than two in a row.
            Text(
                listOf(
                    e.nom,
                    FicheEmission.date(episode.date),
                    FicheEmission.duree(episode.dureeS)
                ).filter { it.isNotEmpty() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The reason line is shown only when l.garde is false.
            if (!l.garde) {
                Text(
                    FicheEmission.raison(l.raison),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.tertiary
                )
            }
            // The instant link is offered only when its key matches this episode's id, so a link
            // for another episode is ignored here.
            if (instant != null && instant.cle == episode.id) {
                BoutonEcouterInstant(e, episode.id, instant, fermer)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (reprendre != null) {
                    // Resume passes false as the last argument; only the "Écouter du début" button
                    // passes true.
                    Button(
                        onClick = {
                            telecommande?.ecouterEpisode(e, episode.id, false)
                            fermer()
                        },
                        modifier = Modifier.testTag("episode-reprendre")
                    ) { Text(reprendre) }
                    OutlinedButton(
                        onClick = {
                            telecommande?.ecouterEpisode(e, episode.id, true)
                            fermer()
                        },
                        modifier = Modifier.testTag("episode-debut")
                    ) { Text("Écouter du début") }
                } else {
                    Button(
                        onClick = {
                            telecommande?.ecouterEpisode(e, episode.id, false)
                            fermer()
                        },
                        modifier = Modifier.testTag("episode-ecouter")
                    ) { Text("Écouter") }
                }
                if (suivie) {
                    // File d'écoute : ajouter ou retirer l'épisode.
                    val file by radios.fileEcoute.file.collectAsStateWithLifecycle()
                    // The queue is read as lifecycle-aware state, so this check is redone whenever
                    // the queue changes. Entries are matched by episode id together with the URL
                    // key from CleEpisode.url.
                    val dansLaFile = file.any { it.estCet(episode.id, CleEpisode.url(episode)) }
                    TextButton(
                        onClick = {
                            if (dansLaFile) {
                                // Removal goes straight to the queue by id and URL key, while
                                // addition goes through emissions with the emission id and the
                                // whole episode.
                                radios.fileEcoute.retirer(episode.id, CleEpisode.url(episode))
                            } else {
                                radios.emissions.ajouterALaFile(e.id, episode)
                            }
                        },
                        modifier = Modifier.testTag("episode-file")
                    ) { Text(if (dansLaFile) "Retirer de la file" else "Ajouter à la file") }
                }
                LienDescription(e.id, episode.id, action = fermer)
                if (suivie) {
                    // Sends the opposite of l.ecoute, so the same button toggles between listened
                    // and not listened.
                    TextButton(
                        onClick = {
                            radios.emissions.marquer(e.id, episode.id, !l.ecoute)
                            fermer()
                        },
                        modifier = Modifier.testTag("episode-marquer")
                    ) { Text(if (l.ecoute) "Marquer non écouté" else "Marquer écouté") }
                }
            }
            if (suivie) {
                AussiDans(e.id, episode)
            }
            // Only notes and chapters scroll; the header and the buttons above stay in place.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    episode.notes ?: "Pas de notes pour cet épisode.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("episode-notes")
                )
                // Each announced ad becomes a (debutMs, finMs) pair.
                Chapitres(chapitres, episode.pubs.map { it.debutMs to it.finMs })
            }
        }
    }
}

@Composable
private fun Chapitres(chapitres: List<Chapitre>, pubs: List<Pair<Long, Long>>) {
    // With neither chapters nor ads, nothing is drawn, not even the heading.
    if (chapitres.isEmpty() && pubs.isEmpty()) return
    Text("Chapitres", style = MaterialTheme.typography.titleSmall)
    for (chapitre in chapitres) {
        // Chapters whose title titreDePub flags get the "(pub signalée)" suffix and the tertiary
        // colour.
        val signale = ChapitresEpisode.titreDePub(chapitre.titre)
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The left column shows the chapter start formatted by FicheEmission.position.
            Text(FicheEmission.position(chapitre.debutMs), style = MaterialTheme.typography.labelLarge)
            Text(
                text = (chapitre.titre.ifBlank { "Chapitre" }) +
                    if (signale) "  (pub signalée)" else "",
                style = MaterialTheme.typography.bodyMedium,
                color = if (signale) MaterialTheme.colorScheme.tertiary
                else MaterialTheme.colorScheme.onSurface
            )
        }
    }
    // Announced ads are listed after all chapters, in list order, not merged with chapters by
    // time.
    for ((debut, fin) in pubs) {
        Text(
            "Pub annoncée dans les notes : ${FicheEmission.position(debut)} à " +
                FicheEmission.position(fin),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.tertiary
        )
    }
}
