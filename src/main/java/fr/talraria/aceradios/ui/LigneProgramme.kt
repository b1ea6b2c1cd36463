/*
 * Renders one program slot of a day's grid as a Compose card, followed by that show's replays for
 * the day. LigneProgramme picks one of three outcomes: the replay list, a loading message, or a
 * reason from Blocage.explication. The replay list goes through ReplaysProgramme, which asks
 * EpisodePrincipal.choisir for a main episode and extracts and then draws each one with
 * LigneReplay. The ecouter callback is passed down unchanged and called with the show and episode
 * when a play button is tapped.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.emissions.Blocage
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.EpisodePrincipal
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.grilles.GrilleJour
import fr.talraria.aceradios.coeur.grilles.ProgrammeJour

/** Carte d'un programme de la grille : tranche horaire, titre et animateur, puis les replays
 * de l'**émission** ou la raison de leur absence. */
@Composable
fun LigneProgramme(
    p: ProgrammeJour,
    emission: Emission?,
    replays: ReplaysJour,
    ecouter: (Emission, Episode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared muted colour for the host line, the loading text and the no-replay explanation.
    val secondaire = MaterialTheme.colorScheme.onSurfaceVariant
    OutlinedCard(modifier = modifier.fillMaxWidth().testTag("programme")) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The fixed 84dp width keeps the time column aligned from card to card.
                Text(
                    GrilleJour.horaire(p),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.width(84.dp),
                )
                // weight(1f) gives the title column the remaining width, so long titles ellipsize
                // instead of squeezing the time label.
                Column(modifier = Modifier.weight(1f)) {
                    Text(p.titre, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    p.animateur?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = secondaire, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }

            // Replays de l'émission pour ce jour, s'il y en a.
            val episodes = emission?.let { replays.parEmission[it.id] }.orEmpty()
            // The branch order matters. Episodes that are already known are shown even while
            // chargement is still true, and the loading text appears only when there are none yet.
            // A null emission skips both branches and gets the explanation with false and a null
            // block.
            if (emission != null && episodes.isNotEmpty()) {
                // The slot length is fin minus debut. For example, debut 3600 and fin 7200 give
                // 3600, in the units ProgrammeJour uses.
                ReplaysProgramme(emission, episodes, p.fin - p.debut, ecouter)
            } else if (emission != null && replays.chargement) {
                Text("Recherche des replays…", style = MaterialTheme.typography.labelSmall, color = secondaire)
            } else {
                // Aucun replay : on dit pourquoi.
                Text(
                    Blocage.explication(emission != null, emission?.let { replays.blocages[it.id] }),
                    style = MaterialTheme.typography.labelSmall,
                    color = secondaire,
                    modifier = Modifier.testTag("programme-sans-replay"),
                )
            }
        }
    }
}

/** Une ligne de replay : titre + métadonnées + bouton ▶ qui lance la lecture. */
@Composable
private fun LigneReplay(emission: Emission, ep: Episode, ecouter: (Emission, Episode) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(ep.titre, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // Only the parts that exist are joined with " · ". A date with an empty duration gives
            // just the "publié à" text, and if both are missing the string is empty and the line
            // below is skipped.
            val meta = listOfNotNull(
                ep.date?.let { "publié à ${FicheEmission.heure(it)}" },
                FicheEmission.duree(ep.dureeS).takeIf { it.isNotEmpty() },
            ).joinToString(" · ")
            if (meta.isNotEmpty()) {
                Text(meta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        // The episode id in the tag gives each play button a distinct test handle.
        IconButton(
            onClick = { ecouter(emission, ep) },
            modifier = Modifier.testTag("programme-ecouter-${ep.id}"),
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = "Écouter ${ep.titre}")
        }
    }
}

/** Épisode principal de l'émission, puis ses extraits sous un bouton dépliable.
 * @param dureePgmS durée du créneau de grille. */
@Composable
private fun ReplaysProgramme(emission: Emission, episodes: List<Episode>, dureePgmS: Long, ecouter: (Emission, Episode) -> Unit) {
    // Épisode principal + extraits, selon les règles de l'émission et la durée du créneau.
    val choix = remember(episodes, dureePgmS, emission.id) {
        // The choice is recomputed only when the episode list, the slot length or the show id
        // changes.
        EpisodePrincipal.choisir(episodes, dureePgmS, emission.regles)
    }
    // Repliés à nouveau dès que l'émission ou son dernier épisode change (clés).
    var montrerExtraits by rememberSaveable(emission.id, episodes.firstOrNull()?.id) { mutableStateOf(false) }

    // principal may be null, in which case only the extracts toggle can appear.
    choix.principal?.let { LigneReplay(emission, it, ecouter) }

    // With no extracts there is nothing to fold, so the toggle button is not drawn at all.
    if (choix.extraits.isEmpty()) return

    TextButton(
        onClick = { montrerExtraits = !montrerExtraits },
        modifier = Modifier.testTag("programme-extraits"),
    ) {
        // The arrow reflects the current state: ▴ while the extracts are shown, ▾ while they are
        // folded.
        Text("${choix.libelleExtraits}${if (montrerExtraits) " ▴" else " ▾"}")
    }
    // The extracts are emitted after the button, into the card's Column, so they appear directly
    // beneath it.
    if (montrerExtraits) choix.extraits.forEach { LigneReplay(emission, it, ecouter) }
}
