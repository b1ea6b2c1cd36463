/*
 * Draws the home-screen tile for followed podcasts and turns a tap into a background feed refresh
 * plus, when no show is playing, a playback command. The composable collects several state flows
 * (followed shows, catalogue state, personal shows, remote state, the "next" flag, refresh
 * progress), and each new value recomposes the tile. Each followed id is resolved into an Emission
 * for the image and the launch decision. A tap launches lancerDepuisTuile in the tile's coroutine
 * scope. That function asks ChoixTuile.decider what to play and forwards the answer to the
 * Telecommande, if one is provided.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.R
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import fr.talraria.aceradios.emissions.ChoixTuile
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.ui.Ecran
import fr.talraria.aceradios.ui.EtatTelecommande
import fr.talraria.aceradios.ui.LocalTelecommande
import fr.talraria.aceradios.ui.Navigation
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Tuile « Mes podcasts » de l’écran d’accueil.
 *
 * Un appui met à jour les flux en fond et lance la lecture des émissions suivies ; une
 * émission déjà en cours fait du bouton central un « suivante ». Un appui long ouvre
 * l’écran Émissions.
 */
@Composable
fun TuileEmissions(modifier: Modifier) {
    // The context is passed to getRadios, and the returned object is what lancerDepuisTuile later
    // receives as its RadiosApp.
    val app = LocalContext.current
    val radios = getRadios(app)
    val suivis by radios.suivisEmissions.suivis.collectAsStateWithLifecycle()
    val etatCatalogue by radios.catalogueEmissions.etat.collectAsStateWithLifecycle()
    // Charge le catalogue dès qu’une émission est suivie et qu’il n’est pas encore là.
    LaunchedEffect(suivis.isNotEmpty(), etatCatalogue.catalogue == null) {
        // The effect is keyed on two booleans, so it restarts only when one of them flips, and it
        // also runs on first composition. This check skips the work when nothing is followed or a
        // catalogue is already present.
        if (suivis.isNotEmpty() && etatCatalogue.catalogue == null) {
            // runCatching swallows a failed refresh so the effect does not crash the composition.
            // No retry happens until one of the keys changes again.
            runCatching { radios.catalogueEmissions.actualiser() }
        }
    }
    // Personal shows are collected so that followed ids not in the catalogue can still resolve. A
    // followed id found in neither source is dropped by mapNotNull, so emissions can be shorter
    // than suivis.
    val perso by radios.emissions.perso.liste.collectAsStateWithLifecycle()
    // Chaque suivi est résolu d’abord parmi les émissions perso, sinon dans le catalogue.
    val emissions = suivis.mapNotNull { suivi ->
        perso.firstOrNull { it.id == suivi.id } ?: etatCatalogue.catalogue?.emission(suivi.id)
    }
    val couleur = MaterialTheme.colorScheme.onSecondaryContainer
    val mouseHome = LocalTelecommande.current
    val scope = rememberCoroutineScope()
    // Sans télécommande, un état au repos tient lieu de flux.
    val teleFlow = mouseHome?.etat ?: remember { MutableStateFlow(EtatTelecommande()) }
    // With no remote, the remembered idle state keeps the same flow instance across
    // recompositions, so collection is not restarted on every pass.
    val etatHome by teleFlow.collectAsStateWithLifecycle()
    // En cours seulement si une émission joue vraiment.
    val emissionEnCours = etatHome.joue && MediaIdEmission.estEmission(etatHome.stationId)
    // This flag only matters while a show is playing: if it is false, the centre button is
    // replaced by a spacer.
    val aSuivant by EtatLecture.suivant.collectAsStateWithLifecycle()
    // Drives the small spinner and the "mise à jour…" label in place of the count.
    val enMaj by radios.emissions.miseAJourEnCours.collectAsStateWithLifecycle()

    /** Met à jour les flux en fond et, si aucune émission ne joue, lance la lecture. */
    val lancerFond = {
        radios.emissions.mettreAJourEnFond()
        if (!emissionEnCours) {
            // The lambda is rebuilt on each recomposition, so it captures the current
            // emissionEnCours and emissions list. The launch runs in the tile's scope and is
            // cancelled if the tile leaves the composition.
            scope.launch {
                lancerDepuisTuile(radios, mouseHome, emissions)
            }
        }
    }
    val nombre = suivis.size
    // Based on the followed count, not on resolved shows. For example, 0 gives "0 émissions", 1
    // gives "1 émission" and 3 gives "3 émissions".
    val libelle = if (nombre == 1) "1 émission" else "$nombre émissions"
    Card(
        modifier = modifier
            .testTag("tuile-emissions")
            .semantics {
                // The accessibility description embeds the same count label, so screen readers
                // hear the number of followed shows.
                contentDescription =
                    "Mes podcasts : $libelle. Toucher : reprendre l'écoute et mettre à jour les flux ; appui long : ouvrir l'écran Émissions"
            }
            .combinedClickable(
                onLongClickLabel = "Ouvrir l'écran Podcasts",
                onLongClick = { Navigation.ouvrir(Ecran.EMISSIONS) },
                onClick = lancerFond,
            ),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        // Items in the row, left to right: an optional 32 dp image, the weighted text column, then
        // a 40 dp button or a spacer.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Image de la première émission suivie, s’il y en a une.
            emissions.firstOrNull()?.let { prioritaire ->
                ImageEmission(
                    url = prioritaire.image,
                    nom = prioritaire.nom,
                    modifier = Modifier.size(32.dp),
                )
            }
            // weight(1f) lets the text take all space left by the image and the button, so long
            // titles ellipsize instead of pushing the button out.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp, top = 14.dp, bottom = 14.dp),
            ) {
                Text(
                    text = "Mes podcasts",
                    style = MaterialTheme.typography.titleMedium,
                    color = couleur,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner and the label share this row. The label's leading spaces
                    // separate it from the 10 dp spinner.
                    if (enMaj) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(10.dp)
                                .testTag("emissions-maj"),
                            strokeWidth = 1.5.dp,
                            color = couleur,
                        )
                    }
                    Text(
                        text = if (enMaj) "  mise à jour…" else libelle,
                        style = MaterialTheme.typography.labelSmall,
                        color = couleur,
                        maxLines = 1,
                    )
                }
            }
            // Émission en cours sans suivante : la place du bouton reste réservée.
            if (emissionEnCours && !aSuivant) {
                // The spacer has the same 40 dp as the IconButton, so the text column keeps its
                // width when the button disappears.
                Spacer(Modifier.size(40.dp))
            } else {
                IconButton(
                    onClick = {
                        if (emissionEnCours) {
                            // With no remote this press does nothing, although the icon is still
                            // shown.
                            mouseHome?.suivant()
                        } else {
                            // Outside playback the centre button does exactly what a tap on the
                            // card does.
                            lancerFond()
                        }
                    },
                    modifier = Modifier
                        .size(40.dp)
                        .testTag("ecouter-emissions"),
                ) {
                    // The icon follows the same emissionEnCours test as onClick, so what is shown
                    // matches what is done.
                    if (emissionEnCours) {
                        Icon(
                            painter = painterResource(R.drawable.ic_suivante),
                            contentDescription = "Émission suivante",
                            tint = couleur,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = "Écouter mes podcasts",
                            tint = couleur,
                            modifier = Modifier.size(30.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Décide via [ChoixTuile.decider] quoi lire depuis la tuile, puis le commande à la télécommande. */
private suspend fun lancerDepuisTuile(
    app: RadiosApp,
    telecommande: Telecommande?,
    emissions: List<Emission>,
) {
    // The when covers the four result types plus the Rien object. Every command uses a safe call,
    // so with a null remote no branch has any effect.
    when (val choix = ChoixTuile.decider(app, emissions)) {
        is ChoixTuile.Reprise ->
            reprendreEpisode(telecommande, choix.emission, choix.proposition, true)
        is ChoixTuile.Neuve -> {
            // Starts a show that has no episode to resume.
            telecommande?.ecouterEmission(choix.emission, true)
        }
        is ChoixTuile.DernierParu -> {
            // Plays by episode id, taking the show from the episode wrapper rather than from the
            // list passed in.
            telecommande?.ecouterEpisode(choix.episode.emission, choix.episode.episode.id, false, true)
        }
        is ChoixTuile.Radio -> {
            // Here the tile falls back to playing a station instead of a show.
            telecommande?.ecouter(choix.station)
        }
        // Nothing to play: no command is sent, and the feed refresh already started by the tap
        // continues on its own.
        ChoixTuile.Rien -> {}
    }
}
