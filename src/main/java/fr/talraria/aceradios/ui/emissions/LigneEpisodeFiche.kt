package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.ui.Telecommande
import androidx.compose.runtime.MutableState
import fr.talraria.aceradios.ui.LocalTelecommande
import fr.talraria.aceradios.coeur.emissions.CibleProbleme
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.LigneEpisode
import fr.talraria.aceradios.coeur.emissions.SignalerProbleme
import fr.talraria.aceradios.ui.signalement.DemandeProbleme
import fr.talraria.aceradios.ui.signalement.EntreeProbleme
import fr.talraria.aceradios.ui.signalement.FeuilleProbleme
import kotlinx.coroutines.launch

/**
 * Une ligne de la liste des épisodes d'une émission : titre, date et durée, et l'état de réécoute
 * s'il y en a un, avec à droite le bouton d'écoute et un menu contextuel (reprendre, marquer lu ou
 * non lu, partager un moment, signaler un problème). Toucher la ligne appelle [ouvrir].
 */
@Composable
fun LigneEpisodeFiche(e: Emission, l: LigneEpisode, ouvrir: () -> Unit) {
    val contexte = LocalContext.current
    val radios = contexte.radios
    // A null remote makes the play buttons do nothing and hides the share entry.
    val telecommande = LocalTelecommande.current
    // Only a followed emission offers the read/unread entry in the menu.
    val suivi = radios.suivisEmissions.suivi(e.id) != null
    val menuOuvert = remember { mutableStateOf(false) }
    // La feuille de signalement de problème s'ouvre depuis l'entrée de problème du menu.
    val probleme = remember { mutableStateOf(false) }
    // L'instant à partager, affiché dans sa feuille (null tant qu'aucun partage n'est prêt).
    val instant = remember { mutableStateOf<InstantCourant?>(null) }
    // The share runs in this composition's scope, so it is cancelled if the row leaves the
    // composition.
    val portee = rememberCoroutineScope()
    // La demande de signalement ciblant l'épisode.
    val demande = DemandeProbleme(e.id, SignalerProbleme.identifiant(l.episode.id, l.episode.url), l.episode.titre, listOf(CibleProbleme.EPISODE))
    val attenue = MaterialTheme.colorScheme.onSurfaceVariant
    // The click is placed before the padding, so the start padding is also part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = ouvrir)
            .padding(start = 12.dp)
            .testTag("episode-${l.episode.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight lets the text take all the remaining width and keeps both buttons at the
        // right end.
        Column(modifier = Modifier
            .weight(1f)
            .padding(vertical = 8.dp)) {
            // Un épisode écouté jusqu'au bout (sans position de reprise) est estompé ; un épisode
            // gardé et non estompé ressort en gras.
            val estompe = l.ecoute && FicheEmission.reprendre(l.positionMs) == null
            // A kept episode stands out in bold only while it is not faded; a faded or unkept
            // title uses the muted colour.
            Text(
                text = l.episode.titre,
                color = if (!estompe && l.garde) MaterialTheme.colorScheme.onSurface else attenue,
                fontWeight = if (!estompe && l.garde) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleSmall,
            )
            // Date et durée, séparées par un point médian ; une valeur vide est omise.
            val meta = listOf(FicheEmission.date(l.episode.date), FicheEmission.duree(l.episode.dureeS))
                .filter { it.isNotEmpty() }
            // When both date and duration are empty, an empty line is still drawn.
            Text(
                text = meta.joinToString(" · "),
                color = attenue,
                style = MaterialTheme.typography.bodySmall,
            )
            // L'état de réécoute de l'épisode, sous la date et la durée.
            val etat = FicheEmission.etat(l)
            // With no replay state, the whole third line is left out.
            if (etat != null) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Une coche pour un épisode gardé et écouté en entier.
                    if (estompe && l.garde) Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = null,
                        modifier = Modifier.padding(end = 4.dp),
                        tint = attenue,
                    )
                    // A kept episode's state uses the muted colour, any other uses the tertiary
                    // colour.
                    Text(
                        text = etat,
                        color = if (l.garde) attenue else MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Le bouton d'écoute directe de l'épisode.
        IconButton(
            onClick = { telecommande?.ecouterEpisode(e, l.episode.id, false) },
            modifier = Modifier.testTag("episode-ecouter-${l.episode.id}"),
        ) {
            // The title in the description makes each row's button distinct for accessibility.
            Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Écouter ${l.episode.titre}")
        }
        // Le menu contextuel de l'épisode.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { menuOuvert.value = true },
                modifier = Modifier.testTag("episode-menu-${l.episode.id}"),
            ) { Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "Actions") }
            // Every entry closes the menu before it acts, so the menu never stays open over a
            // sheet or a playback change.
            DropdownMenu(expanded = menuOuvert.value, onDismissRequest = { menuOuvert.value = false }) {
                // This entry differs from the play button only by passing true as the last
                // argument.
                DropdownMenuItem(
                    text = { Text("Où en suis-je ?") },
                    onClick = {
                        menuOuvert.value = false
                        telecommande?.ecouterEpisode(e, l.episode.id, true)
                    },
                )
                // Propose l'inverse de l'état d'écoute, pour une émission suivie.
                if (suivi) DropdownMenuItem(
                    text = { Text(if (l.ecoute) "Marquer non lu" else "Marquer lu") },
                    onClick = {
                        menuOuvert.value = false
                        radios.emissions.marquer(e.id, l.episode.id, !l.ecoute)
                    },
                    modifier = Modifier.testTag("episode-marquer-${l.episode.id}"),
                )
                // Le partage d'un moment de l'épisode, seulement avec une télécommande.
                telecommande?.let { tel ->
                    DropdownMenuItem(
                        text = { Text("Partager un moment…") },
                        onClick = {
                            menuOuvert.value = false
                            portee.launch { partagerEpisode(radios, tel, e, l, instant) }
                        },
                        modifier = Modifier.testTag("episode-partager-${l.episode.id}"),
                    )
                }
                // The menu closes first, and the problem sheet then opens from its own state
                // outside the row.
                EntreeProbleme(demande) {
                    menuOuvert.value = false
                    probleme.value = true
                }
            }
        }
    }
    // Both sheets are drawn after the row, so they do not depend on the menu staying open.
    if (probleme.value) FeuilleProbleme(demande) { probleme.value = false }
    // Clearing the moment on dismiss hides the sheet, and a new share replaces the moment shown.
    instant.value?.let { remis -> FeuillePartageInstant(remis) { instant.value = null } }
}

/** Prépare l'instant de l'épisode en écoute et le montre dans sa feuille de partage. */
private suspend fun partagerEpisode(
    radios: RadiosApp,
    t: Telecommande,
    e: Emission,
    l: LigneEpisode,
    instant: MutableState<InstantCourant?>,
) {
    instant.value = instantDeLEpisode(radios, t, e.id, l.episode.id, l.episode.titre)
}
