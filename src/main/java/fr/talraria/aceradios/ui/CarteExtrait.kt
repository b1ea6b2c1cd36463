/*
 * Compose screens for a station's pending audio clips: a list filtered per station, a card per
 * clip, and a dialog for typing the artist and title by hand. Each composable reads the shared
 * object from the context through getRadios and observes its flows with lifecycle-aware
 * collection: the clip list, the recognition states and the id of the clip now playing. User
 * actions go back through that object. Playback toggles on LecteurExtrait, recognition and manual
 * validation are launched in radios.portee, and deletion goes through supprimerExtrait. The card
 * opens the dialog with a local flag, and the dialog clears that flag through its fermer callback.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.extraits.Extrait
import fr.talraria.aceradios.lecture.LecteurExtrait

import java.time.Instant

import kotlinx.coroutines.launch

/**
 * Les extraits d'une station (les plus récents d'abord), hors [idExclu].
 * Rien n'est affiché s'il n'y en a aucun.
 */
@Composable
fun ExtraitsDeStation(
    stationId: String,
    modifier: Modifier = Modifier,
    idExclu: String? = null,
) {
  val context = LocalContext.current
  val radios = context.getRadios()
  val extraits = radios.extraits.liste.collectAsStateWithLifecycle().value
  // The filtered list is rebuilt only when the clip list, the station or the excluded id changes.
  // Sorting by debut descending puts the newest first, so debut values 1000, 3000 and 2000 come
  // out as 3000, 2000, 1000.
  val mesExtraits =
      remember(extraits, stationId, idExclu) {
        extraits.filter { it.stationId == stationId && it.id != idExclu }.sortedByDescending { it.debut }
      }
  // The effect is keyed on emptiness, not on the list itself. The code check therefore runs when
  // clips first appear for a station, or when the station changes, rather than on every update to
  // the list.
  LaunchedEffect(stationId, mesExtraits.isEmpty()) {
    if (mesExtraits.isNotEmpty()) radios.reconnaissanceExtraits.verifierCodes()
  }
  // The early return comes after the effect is declared, so the check is still scheduled even
  // though nothing is drawn when the list is empty.
  if (mesExtraits.isEmpty()) return
  Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
          "Extraits à identifier (${mesExtraits.size})",
          modifier = Modifier.weight(1f),
          style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
      )
    }
    mesExtraits.forEach { extrait ->
      CarteExtrait(extrait, avecStation = false)
    }
  }
}

/**
 * Une carte d'extrait en attente. [avecStation] : masqué depuis l'écran de
 * station, où le nom est la page elle-même. [supprimer] : affiche le bouton
 * de suppression.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CarteExtrait(
    e: Extrait,
    modifier: Modifier = Modifier,
    avecStation: Boolean = true,
    supprimer: Boolean = true,
    /**
     * Un carton posé sur la fiche d'une station plutôt qu'une carte dans une
     * file d'attente : ni cadre ni marge intérieure.
     */
    sobre: Boolean = false,
) {
  val context = LocalContext.current
  val radios = context.getRadios()
  val etats by radios.reconnaissanceExtraits.etats.collectAsStateWithLifecycle()
  val enLecture by LecteurExtrait.enCours.collectAsStateWithLifecycle()
  // etat is null for a clip that has no recognition state yet. In that case the Identify button
  // stays enabled and no result message is shown.
  val etat = etats[e.id]
  // The dialog flag is keyed on the clip id, so a card that is recomposed with a different clip
  // starts with its dialog closed.
  var saisieOuverte by remember(e.id) { mutableStateOf(false) }
  val nomStation =
      remember(e.stationId) {
        // This falls back to the raw station id when the catalogue is null or has no such station.
        // The name is computed once per stationId.
        radios.catalogue.catalogue?.station(e.stationId)?.nom ?: e.stationId
      }

  // The body is shared by the framed and the plain layouts, and only its padding depends on sobre.
  val corps: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(if (sobre) 0.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // A clip that carries a code gets the first heading, and a clip without one gets the second.
      Text(
          if (e.code != null) {
            "Titre non communiqué : extrait gardé"
          } else {
            "Titre inconnu : extrait gardé"
          },
          style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
      )
      // listOfNotNull drops the station name when avecStation is false. A duree of 12.6 is rounded
      // by Math.round to 13, so the line ends in "13 s".
      Text(
          text =
              listOfNotNull(
                      if (avecStation) nomStation else null,
                      formaterHeure(Instant.ofEpochSecond(e.debut)),
                      "${Math.round(e.duree)} s",
                  )
                  .joinToString(" · "),
          style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
          color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
          maxLines = 2,
          overflow = TextOverflow.Ellipsis,
      )

      // `FlowRow` plutôt qu'une `Row` : les boutons passent à la ligne au lieu
      // de déborder de la carte.
      FlowRow(
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // Comparing the currently playing id with this clip's id chooses the button label. The
        // same button both starts and stops playback.
        val ecoute = enLecture == e.id
        TextButton(onClick = { LecteurExtrait.basculer(context, e) }) {
          Text(if (ecoute) "Arrêter" else "Écouter")
        }
        // Recognition runs in radios.portee rather than in a scope tied to this composable. The
        // button is disabled while this clip's state reports enCours, so a second request cannot
        // start before the first finishes.
        TextButton(
            onClick = { radios.portee.launch { radios.reconnaissanceExtraits.reconnaitre(e) } },
            enabled = etat?.enCours != true,
        ) {
          Text("Identifier")
        }
        TextButton(onClick = { saisieOuverte = true }) { Text("Saisir le titre") }
        // Deletion happens only after the confirmation step inside SuppressionAvecConfirmation.
        if (supprimer) SuppressionAvecConfirmation(onConfirmer = { supprimerExtrait(radios, e) })
      }

      val suggestionsBrutes = e.suggestions
      // Suggestions that radios.techniques.technique flags for this station are hidden. The filter
      // reruns only when the raw suggestion list changes.
      val suggestions = remember(suggestionsBrutes) {
        e.suggestions.filterNot { suggestion ->
          radios.techniques.technique(e.stationId, suggestion.artiste, suggestion.titre)
        }
      }
      if (suggestions.isNotEmpty()) {
        Text(
            "C'est quel titre ? Touchez le bon :",
            style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
        )
        // SuggestionsChips returns content for the FlowRow scope, and that content is invoked here
        // with this.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) { SuggestionsChips(suggestions, radios, e)(this) }
      }

      // Le message de la dernière vérification, une fois celle-ci terminée.
      if (etat != null && !etat.enCours) {
        // The message is shown only once the last check has finished.
        Text(
            etat.message,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
  // Both branches carry the "carte-extrait" test tag. The plain branch swaps the Card frame for a
  // bare Column.
  if (sobre) {
    Column(modifier = modifier.fillMaxWidth().testTag("carte-extrait"), verticalArrangement = Arrangement.Top) {
      corps()
    }
  } else {
    Card(
        modifier = modifier.fillMaxWidth().testTag("carte-extrait"),
        colors = CardDefaults.cardColors(),
    ) {
      corps()
    }
  }

  // The dialog sits outside the card content and is drawn only while the flag is set.
  if (saisieOuverte) {
    DialogueSaisieExtrait(e, fermer = { saisieOuverte = false })
  }
}

/** Saisie manuelle de l'artiste et du titre d'un extrait. */
@Composable
private fun DialogueSaisieExtrait(e: Extrait, fermer: () -> Unit) {
  val radios = LocalContext.current.getRadios()
  // Both fields start empty each time the dialog opens, because its state leaves composition
  // whenever the dialog closes.
  var artiste by remember { mutableStateOf("") }
  var titre by remember { mutableStateOf("") }
  // OK is enabled only when both fields are non-blank. The dialog closes right away without
  // waiting for valider to finish.
  AlertDialog(
      onDismissRequest = fermer,
      confirmButton = {
        val peutConfirmer =
            artiste.isNotBlank() && titre.isNotBlank()
        TextButton(
            onClick = {
              radios.portee.launch {
                radios.reconnaissanceExtraits.valider(e, artiste, titre)
              }
              fermer()
            },
            enabled = peutConfirmer,
        ) {
          Text("OK")
        }
      },
      dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
      title = { Text("Saisir le titre") },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
          OutlinedTextField(
              value = artiste,
              onValueChange = { artiste = it.take(200) },
              label = { Text("Artiste") },
              modifier = Modifier.fillMaxWidth(),
              keyboardOptions =
                KeyboardOptions(
                  capitalization = KeyboardCapitalization.Words
                ),
              singleLine = true,
          )
          OutlinedTextField(
              value = titre,
              onValueChange = { titre = it.take(200) },
              label = { Text("Titre") },
              modifier = Modifier.fillMaxWidth(),
              keyboardOptions =
                  KeyboardOptions(
                      capitalization =
                          KeyboardCapitalization.Sentences
                  ),
              singleLine = true,
          )
          // The note depends on whether the clip has a code, matching the two headings used on the
          // card.
          Text(
              if (e.code != null) {
                "Le titre et le code partent à la table commune (confirmation manuelle) ; " +
                    "l'extrait reste sur le téléphone puis est effacé."
              } else {
                "Le titre est noté dans l'historique de ce téléphone ; l'extrait est effacé."
              },
              color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
              style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
          )
        }
      },
  )
}
