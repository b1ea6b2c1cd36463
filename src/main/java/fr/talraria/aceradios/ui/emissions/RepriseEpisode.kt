/*
 * Builds a card that offers to resume listening to a show, or to play its next episode, whenever
 * nothing is playing. rememberRepriseEpisode gathers the followed shows, the last show and the
 * last radio from the app state flows. It computes a PropositionReprise off the main thread and
 * returns a composable lambda, or null. A proposal from rememberRepriseAilleurs takes priority
 * over the local one. Tapping the card passes the proposed episode to the remote control through
 * reprendreEpisode.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.PropositionReprise
import fr.talraria.aceradios.coeur.emissions.RepriseEmission
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.ui.LocalTelecommande
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.text.substringAfter

/**
 * Résout l'épisode à proposer pour reprendre l'écoute d'une émission.
 *
 * La proposition est recalculée sur un thread d'E/S lorsque rien ne joue, et à chaque
 * changement de la dernière émission, de la dernière radio écoutée ou des écoutes suivies.
 * Une proposition renvoyée par [rememberRepriseAilleurs] passe en priorité.
 *
 * Retourne le lambda Compose qui affiche la carte, ou null s'il n'y a rien à proposer.
 */
@Composable
fun rememberRepriseEpisode(rienNeJoue: Boolean): (@Composable () -> Unit)? {
  val radios = LocalContext.current.radios
  val suivis by radios.suivisEmissions.suivis.collectAsStateWithLifecycle()
  val derniereEmission by radios.suivisEmissions.derniere.collectAsStateWithLifecycle()
  val derniereRadio by radios.reglages.derniere.collectAsStateWithLifecycle()
  var proposition by remember { mutableStateOf<PropositionReprise?>(null) }
  // Only this field of the last radio is used as an effect key, so other changes to that radio do
  // not trigger a new computation.
  val le = derniereRadio?.le
  // The effect keys on counts rather than on the lists themselves, so an edit that leaves both the
  // number of followed shows and the number of listens unchanged does not recompute the proposal.
  val nombre = suivis.size
  // This is null when the last show is no longer among the followed shows, and then the listen
  // count key is null too.
  val suivi = suivis.firstOrNull { it.id == derniereEmission?.emission }
  val ecoutes = suivi?.ecoutes?.size

  // Each key change cancels the computation still running and starts a new one, so a late result
  // from an earlier key set cannot overwrite a newer one.
  LaunchedEffect(rienNeJoue, derniereEmission, le, nombre, ecoutes) {
    // Aucune proposition quand quelque chose joue ; sinon le calcul se fait hors du thread principal.
    proposition =
        if (rienNeJoue) withContext(Dispatchers.IO) { radios.emissions.propositionReprise(derniereRadio?.le) }
        else null
  }

  // Une reprise proposée ailleurs prime sur la reprise locale.
  rememberRepriseAilleurs(rienNeJoue)?.let {
    // This return comes after the effect, so the local proposal keeps updating while the other
    // card is shown.
    return it
  }
  val reprise = proposition ?: return null
  // A proposal for a show that is not found yields no card rather than an empty one.
  val emission = radios.emissions.trouver(reprise.emission) ?: return null
  return { CarteRepriseEpisode(reprise, emission) }
}

/** Lance la reprise de l'épisode proposé pour l'émission donnée. */
fun reprendreEpisode(
    telecommande: Telecommande?,
    e: Emission,
    p: PropositionReprise,
    immediat: Boolean = false
) {
  // With no remote control this does nothing, and immediat is forwarded as given.
  telecommande?.ecouterEpisode(e, p.episode.id, false, immediat)
}

/**
 * Shows the episode image, a play icon, a header and a title. The whole label serves as the card's
 * accessibility description, so the icon has none of its own.
 */
@Composable
private fun CarteRepriseEpisode(reprise: PropositionReprise, emission: Emission) {
  val nomEmission = emission.nom
  val libelle = RepriseEmission.libelle(reprise, nomEmission)
  val telecommande = LocalTelecommande.current
  Card(
      onClick = { reprendreEpisode(telecommande, emission, reprise) },
      modifier =
          Modifier.fillMaxWidth().semantics { contentDescription = libelle }.testTag("reprendre-episode"),
      colors =
          CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
        Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
          ImageEmission(reprise.episode.image, nomEmission, Modifier.size(56.dp))
          Icon(
              Icons.Filled.PlayArrow,
              contentDescription = null,
              modifier = Modifier.padding(start = 12.dp).size(32.dp),
              tint = MaterialTheme.colorScheme.onPrimaryContainer)
          // The column takes all the width left after the image and the icon, so long titles are
          // ellipsized instead of pushing the row past the card.
          Column(modifier = Modifier.weight(1f).padding(start = 4.dp)) {
            // The proposal's suivant flag picks the header: a next episode rather than a resume of
            // the current one.
            val tete = if (reprise.suivant) "Épisode suivant" else "Reprendre"
            // For a label "A : B", the title is "B". If the label has no " : ", the whole label is
            // shown.
            val titre = libelle.substringAfter(" : ")
            Text(
                text = tete,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.labelLarge)
            Text(
                text = titre,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium)
          }
        }
      }
}
