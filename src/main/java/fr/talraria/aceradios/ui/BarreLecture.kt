package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import fr.talraria.aceradios.lecture.LecteurExtrait
import fr.talraria.aceradios.ui.emissions.BandeauRelais
import fr.talraria.aceradios.ui.emissions.MiniLecteurEpisode

/** Remote control of the player. Null when nothing provides it. */
val LocalTelecommande = staticCompositionLocalOf<Telecommande?> { null }

/** Radios view model shared by the screens. Null when nothing provides it. */
val LocalModeleRadios = staticCompositionLocalOf<RadiosViewModel?> { null }

/**
 * Persistent player bar. Shown only when a [Station] is playing, an episode is
 * playing or an excerpt listen ([LecteurExtrait.enCours]) is in progress.
 * [MiniLecteurEpisode] replaces [MiniLecteur] when an episode plays without a
 * station; the excerpt line is displayed above the other lines.
 * Exposes the testTag "barre-lecture".
 */
@Composable
fun BarreLecture(ouvrirLecture: () -> Unit = { Navigation.ouvrir(Ecran.LECTURE) }) {
    // No remote control or model provided → no bar.
    val telecommande = LocalTelecommande.current ?: return
    val model = LocalModeleRadios.current ?: return
    val contexte = LocalContext.current
    getRadios(contexte)
    val etat by telecommande.etat.collectAsStateWithLifecycle()
    val catalogueEtat by model.catalogue.collectAsStateWithLifecycle()
    val audd by model.audd.collectAsStateWithLifecycle()
    // Excerpt currently being listened to, null when none.
    val essai by LecteurExtrait.enCours.collectAsStateWithLifecycle()
    // Resolve the current station from the catalogue, if any.
    val catalogue = catalogueEtat.catalogue
    val stationUuid = etat.stationId
    // Null either when nothing is playing or when the catalogue is not loaded or lacks this id, so
    // the bar can stay hidden until the catalogue arrives.
    val station = if (stationUuid != null) {
        catalogue?.station(stationUuid)
    } else {
        null
    }
    // Episodes are recognised by their media id.
    val estEpisode = MediaIdEmission.estEmission(etat.stationId)
    // Neither station nor excerpt nor episode → no bar.
    if (station == null && essai == null && !estEpisode) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 3.dp,
    ) {
        // Insets are applied inside the Surface, so its background still extends under the
        // navigation bar while the content stays above it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .testTag("barre-lecture"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Excerpt listen line, always above the other lines.
            if (essai != null) {
                LigneEcouteEssai()
            }
            // Relay banner, only when a station is playing.
            if (station != null) {
                BandeauRelais()
            }
            // Mini-player chosen by the nature of the stream: episode without
            // station, or station.
            if (station == null && estEpisode) {
                // If the id resolves to a station and is also recognised as an episode, the
                // station branch below wins.
                MiniLecteurEpisode(etat, telecommande, ouvrirLecture)
            } else if (station != null) {
                // Keyed on the station so the callback is rebuilt when the station changes; a
                // stale lambda would toggle the previous station.
                val onBascule = remember(telecommande, station) {
                    { telecommande.basculer(station) }
                }
                // Keyed only on the remote control, because stopping takes no station.
                val onArreter = remember(telecommande) { { telecommande.arreter() } }
                MiniLecteur(station, etat, audd, ouvrirLecture, onBascule, onArreter)
            }
        }
    }
}

/** Excerpt listen line (testTag "ecoute-essai"). */
@Composable
fun LigneEcouteEssai() {
    // Elevation 6.dp, above the bar's 3.dp, sets the excerpt line apart from the rest of the bar.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ecoute-essai"),
        tonalElevation = 6.dp,
    ) {
        MiniLecteurExtrait()
    }
}
