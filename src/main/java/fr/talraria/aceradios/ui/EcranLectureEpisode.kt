/*
 * Shows the playback screen for a show episode, built from the Telecommande's state flow and from
 * the episode info it returns. Reading state supplies the image, title, subtitle and play/pause
 * icon. The global EtatLecture.suivant flow decides whether the next-episode button appears. When
 * the screen opens, it replays problem reports and loads the episode's chapters through the app's
 * emissions service. Those chapters feed both CommandesChapitres and a clickable list that seeks
 * playback. If the playing station id is not a show media id, the screen leaves through retour,
 * and every per-show control appears only when infosEpisode() is non-null.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.emissions.Chapitre
import fr.talraria.aceradios.coeur.emissions.ChapitresEpisode
import fr.talraria.aceradios.coeur.emissions.CibleProbleme
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import fr.talraria.aceradios.coeur.emissions.SignalerProbleme
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.emissions.BandeauRelais
import fr.talraria.aceradios.ui.emissions.BoutonInstant
import fr.talraria.aceradios.ui.emissions.CommandesChapitres
import fr.talraria.aceradios.ui.emissions.CommandesEpisode
import fr.talraria.aceradios.ui.emissions.ImageEmission
import fr.talraria.aceradios.ui.emissions.LienDescription
import fr.talraria.aceradios.ui.emissions.ProgressionEpisode
import fr.talraria.aceradios.ui.emissions.PucesVitesse
import fr.talraria.aceradios.ui.signalement.DemandeProbleme
import fr.talraria.aceradios.ui.signalement.MenuProbleme

/** Écran de lecture d'un épisode : image, titre, progression, chapitres. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranLectureEpisode(telecommande: Telecommande, ouvrirFiche: (emissionId: String) -> Unit, retour: () -> Unit) {
    // The application object from the context gives access to the problemes and emissions services
    // used by the effects below.
    val app = LocalContext.current.radios
    // Each new value of telecommande.etat recomposes the screen, and collection pauses while the
    // lifecycle is below STARTED.
    val lecture by telecommande.etat.collectAsStateWithLifecycle()
    // Comes from the shared EtatLecture object, not from the telecommande, and only switches the
    // next button between present and placeholder.
    val suivant by EtatLecture.suivant.collectAsStateWithLifecycle()
    // Called on every recomposition, not remembered; when it returns null, the top-bar actions,
    // speed chips, show-sheet link and description link are all left out.
    val ep = telecommande.infosEpisode()

    // À l'ouverture de l'écran, rejoue les signalements de problèmes en
    // arrière-plan ; un échec est ignoré.
    LaunchedEffect(Unit) { runCatching { app.problemes.rejouer() } }

    // Si l'on arrive ici sans qu'un épisode soit en lecture, on revient en arrière.
    LaunchedEffect(lecture.stationId) { if (!MediaIdEmission.estEmission(lecture.stationId)) retour() }

    // Chapitres de l'épisode, chargés à l'ouverture de l'écran (vide s'il n'y en a pas : pas bloquant).
    val chapitres = remember(ep?.episode) { mutableStateOf<List<Chapitre>>(emptyList()) }
    // The remember key ep?.episode resets the list to empty when the episode changes, and this
    // effect, keyed on the chapter source, then refills it; a change of source alone reloads
    // without clearing first.
    LaunchedEffect(ep?.chapitres) {
        // A null episode or a null chapter source yields an empty list rather than a load call.
        chapitres.value = ep?.chapitres?.let { app.emissions.chapitres(it) }.orEmpty()
    }

    // The empty top-bar title keeps the bar for navigation and actions only, while the episode
    // title is shown in the body.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = retour) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
                },
                actions = {
                    ep?.let { BoutonInstant(telecommande, it.emission, it.episode, lecture.titre.orEmpty().ifEmpty { "Épisode" }) }
                    ep?.let {
                        // The report targets only the episode, identified from both its id and its
                        // URL, and reuses the same "Épisode" fallback name as the instant button
                        // when the title is null or empty.
                        MenuProbleme(
                            DemandeProbleme(
                                emission = it.emission,
                                episode = SignalerProbleme.identifiant(it.episode, it.url),
                                nom = lecture.titre.orEmpty().ifEmpty { "Épisode" },
                                cibles = listOf(CibleProbleme.EPISODE),
                            ),
                        )
                    }
                },
            )
        },
    ) { marges ->
        BoxWithConstraints(
            Modifier.padding(marges).fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp).testTag("ecran-lecture"),
        ) {
            // Image adaptée à l'orientation : plus grande en portrait, assez
            // contenue en paysage pour laisser de la place aux commandes.
            val image = (maxHeight * 0.4f).coerceIn(120.dp, maxWidth.coerceAtMost(360.dp))
            // The image side is 40% of the available height, clamped between 120dp and the smaller
            // of the width and 360dp; for example, a height of 800dp with a width of 400dp gives
            // 320dp, while a landscape height of 250dp gives 100dp raised to 120dp. The vertical
            // scroll keeps every control reachable when the content is taller than the screen.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The subtitle doubles as the image's description, or an empty string when it is
                // null.
                ImageEmission(lecture.image, lecture.sousTitre.orEmpty(), Modifier.size(image))
                // While lecture.attente is true, a loading text replaces the title, even if a
                // title is already known.
                Text(
                    if (lecture.attente) "Chargement…" else lecture.titre.orEmpty(),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Text(
                    lecture.sousTitre.orEmpty(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                BandeauRelais()
                // seekable = true lets the user drag the progress to a new position on this
                // screen.
                ProgressionEpisode(telecommande, seekable = true)
                Row(
                    Modifier.fillMaxWidth().testTag("commandes-lecture"),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Playback is stopped before leaving, so the screen is not left behind for an
                    // episode that keeps playing.
                    IconButton(onClick = {
                        telecommande.arreter()
                        retour()
                    }, Modifier.size(56.dp)) { Icon(painterResource(R.drawable.ic_stop), contentDescription = "Arrêter") }
                    // The same button pauses or resumes, and its icon follows lecture.joue, not
                    // the last click.
                    FilledIconButton(onClick = telecommande::basculerLecture, Modifier.size(64.dp)) {
                        if (lecture.joue) {
                            Icon(painterResource(R.drawable.ic_pause), contentDescription = "Pause", Modifier.size(32.dp))
                        } else {
                            Icon(Icons.Filled.PlayArrow, contentDescription = "Reprendre", Modifier.size(32.dp))
                        }
                    }
                    // When no next episode exists, an empty 56dp box takes the button's place so
                    // the play button stays centred in the row.
                    if (suivant) {
                        IconButton(onClick = { telecommande.suivant() }, Modifier.size(56.dp).testTag("bouton-suivant")) {
                            Icon(painterResource(R.drawable.ic_skip_next), contentDescription = "Épisode suivant")
                        }
                    } else {
                        Box(Modifier.size(56.dp))
                    }
                }
                // Episode-level commands sit under the main row and receive the same telecommande.
                CommandesEpisode(telecommande)
                // Vitesse de lecture propre à l'émission.
                ep?.let {
                    Text("Vitesse", Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleSmall)
                    // Speed choices are keyed by the show id, so they apply to that show rather
                    // than to one episode.
                    PucesVitesse(it.emission)
                }
                // Commandes de navigation entre chapitres.
                CommandesChapitres(chapitres.value, telecommande)
                // The episode flag selects the episode variant of the sleep timer button.
                BoutonMinuterie(episode = true)
                ep?.let {
                    // Passes the show id, not the episode id, to the navigation callback.
                    TextButton(onClick = { ouvrirFiche(it.emission) }, Modifier.testTag("lecture-fiche-emission")) { Text("Fiche de l'émission") }
                    // Lien vers la description de l'épisode.
                    LienDescription(it.emission, it.episode)
                }
                // Liste lisible des chapitres, si le podcasteur en a fourni une.
                if (chapitres.value.isNotEmpty()) {
                    // The heading and list appear only once chapters have loaded and the list is
                    // non-empty.
                    Text("Chapitres", Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleSmall)
                    // Each row is tagged with its start time, which stays unique only if no two
                    // chapters start at the same millisecond.
                    chapitres.value.forEach { ch ->
                        val projet = ChapitresEpisode.titreDePub(ch.titre)
                        // Clicking anywhere on the row seeks to the chapter's start; titles that
                        // ChapitresEpisode.titreDePub flags as ads are marked below.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { telecommande.allerA(ch.debutMs) }
                                .padding(vertical = 4.dp)
                                .testTag("chapitre-${ch.debutMs}"),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The chapter start in milliseconds is formatted by
                            // FicheEmission.position for display.
                            Text(FicheEmission.position(ch.debutMs), style = MaterialTheme.typography.labelLarge)
                            // A blank title falls back to "Chapitre", and a flagged chapter gets
                            // the "(pub signalée)" suffix and the tertiary colour; for example, a
                            // blank flagged title reads "Chapitre  (pub signalée)".
                            Text(
                                ch.titre.ifBlank { "Chapitre" } + if (projet) "  (pub signalée)" else "",
                                color = if (projet) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}
