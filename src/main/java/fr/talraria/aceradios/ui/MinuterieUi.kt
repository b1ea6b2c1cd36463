/*
 * Shows a timer control for the playback bar and the dialog that picks a duration, both driving
 * one command flow in EtatLecture. BoutonMinuterie collects the current timer from
 * EtatLecture.minuterie: with none it offers a button, otherwise it shows a live countdown next to
 * a cancel button. Opening the dialog only flips a local flag. Every choice in the dialog goes
 * through choisirMinuterie, which emits an Int on commandeMinuterie and then closes the dialog.
 * Positive values are minutes, while -1 and -3 come from the end-of-playback and end-of-episode
 * buttons.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Minuterie
import fr.talraria.aceradios.lecture.EtatLecture
import kotlinx.coroutines.delay

/**
 * Bouton de minuterie pour la barre de lecture :
 * - pas de minuterie : bouton « ⏱ Minuterie » ;
 * - minuterie réglée : compte à rebours et « Annuler », mis à jour chaque seconde.
 *
 * Le choix passe par [EtatLecture.commandeMinuterie].
 */
@Composable
fun BoutonMinuterie(episode: Boolean = false) {
    val etat by EtatLecture.minuterie.collectAsStateWithLifecycle()
    // DialogueMinuterie stays in composition only while this flag is true, so closing the dialog
    // discards its remembered state, including any custom duration typed into it.
    val ouvert = remember { mutableStateOf(false) }
    // Horloge qui tic tant qu'une minuterie tourne — pour le compte à rebours.
    val maintenant = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on etat, so the effect restarts whenever the timer changes, and the loop ends once
    // etat reads null. The clock therefore ticks only while a timer is set, and each write to
    // maintenant recomposes the countdown label once per second.
    LaunchedEffect(etat) {
        while (etat != null) {
            maintenant.longValue = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // Copied to a local val because a delegated property cannot be smart-cast to non-null.
    val minuterie = etat
    if (minuterie == null) {
        OutlinedButton(
            onClick = { ouvert.value = true },
            modifier = Modifier.padding(top = 4.dp),
        ) { Text("⏱ Minuterie") }
    } else {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            OutlinedButton(onClick = { ouvert.value = true }) {
                // The label is computed from the timer and the ticking clock, so it changes at
                // each one-second tick.
                Text("⏱ " + Minuterie.libelle(minuterie, maintenant.longValue))
            }
            // ANNULER (0) is the cancel command on the same flow that carries durations in minutes.
            TextButton(
                onClick = { EtatLecture.commandeMinuterie.tryEmit(EtatLecture.ANNULER) },
                modifier = Modifier.semantics { contentDescription = "Annuler la minuterie" },
            ) { Text("Annuler") }
        }
    }

    if (ouvert.value) {
        DialogueMinuterie(episode = episode, fermer = { ouvert.value = false })
    }
}

/**
 * Every button in the dialog uses this helper, so the value is always emitted before the caller's
 * fermer closes the dialog.
 */
private fun choisirMinuterie(fermer: () -> Unit, minutes: Int) {
    EtatLecture.commandeMinuterie.tryEmit(minutes)
    fermer()
}

/** Boîte de choix : durées fixes, durée perso, et « fin de l'épisode » en podcast. */
@Composable
fun DialogueMinuterie(episode: Boolean = false, fermer: () -> Unit) {
    // Both settings are collected as state, so changing them updates a dialog that is already
    // open. derniere is the last chosen duration, and proposer decides where that duration is
    // shown.
    val radios = getRadios(LocalContext.current)
    val derniere by radios.reglages.minuterieDerniere.collectAsStateWithLifecycle()
    val proposer by radios.reglages.minuterieProposer.collectAsStateWithLifecycle()
    var perso by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Minuterie") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // « Dernier choix » : remis en tête si l'option est active et qu'il n'est pas déjà une durée fixe.
                derniere?.takeIf { proposer && it !in Minuterie.CHOIX }?.let { dernier ->
                    OutlinedButton(onClick = { choisirMinuterie(fermer, dernier) }) {
                        // The label is built as if the timer started now and is read at that
                        // moment, so the text reflects the full length of dernier.
                        Text(
                            Minuterie.libelle(
                                Minuterie.demarrer(dernier, System.currentTimeMillis()),
                                System.currentTimeMillis(),
                            ) +
                                " (dernier choix)",
                        )
                    }
                }
                // When proposer is off, the last choice is merged into the fixed durations
                // instead. distinct and sorted then keep one button per value in ascending order,
                // so a last choice of 45 sits among the CHOIX values by size. When proposer is on,
                // the value is filtered out here because it already has its own button above.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    (Minuterie.CHOIX + listOfNotNull(derniere).filter { !proposer && it !in Minuterie.CHOIX })
                        .distinct()
                        .sorted()
                        .forEach { min ->
                            OutlinedButton(onClick = { choisirMinuterie(fermer, min) }) {
                                // Starting and reading the timer at the same instant 0 means no
                                // time has elapsed, so each button shows its whole duration.
                                Text(Minuterie.libelle(Minuterie.demarrer(min, 0), 0))
                            }
                        }
                }
                // Podcast episodes send -3 for the end of the episode, and any other playback
                // sends -1 for the end of playback.
                if (episode) {
                    OutlinedButton(
                        onClick = { choisirMinuterie(fermer, -3) },
                        modifier = Modifier.testTag("minuterie-fin-episode"),
                    ) { Text("Jusqu'à la fin de l'épisode") }
                } else {
                    OutlinedButton(onClick = { choisirMinuterie(fermer, -1) }) {
                        Text("Jusqu'à la fin de la lecture")
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The input keeps only digits and at most three of them, so typing "12a34"
                    // gives "123" and the value never exceeds 999.
                    OutlinedTextField(
                        value = perso,
                        onValueChange = { perso = it.filter(Char::isDigit).take(3) },
                        label = { Text("Durée perso (min)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                    // This value is null for an empty field. The OK button is enabled only for a
                    // non-null value that Minuterie.valide accepts, so the !! in its handler only
                    // runs with a number.
                    val valeur = perso.toIntOrNull()
                    TextButton(
                        onClick = { choisirMinuterie(fermer, valeur!!) },
                        enabled = valeur != null && Minuterie.valide(valeur),
                    ) { Text("OK") }
                }
                // This text is only a hint; the accepted range is decided by Minuterie.valide, not
                // by this text.
                Text(
                    "De 1 à 600 min. Le volume baisse pendant les 30 dernières secondes, " +
                        "puis la lecture s'arrête.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
    )
}
