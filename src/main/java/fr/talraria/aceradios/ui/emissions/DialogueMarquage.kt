/*
 * Asks how far back to mark items as listened in bulk and passes the chosen cutoff, in seconds, to
 * appliquer. Each quick option applies a fixed cutoff and then closes the dialog. The date option
 * sets a remembered flag instead, so that the next composition shows a date picker in place of the
 * list. Once the flag is set, this call keeps showing the picker.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import fr.talraria.aceradios.coeur.emissions.MarquageEnMasse
import fr.talraria.aceradios.ui.Choix
import fr.talraria.aceradios.ui.DialogueChoix

/**
 * Demande du périmètre d'un marquage écouté en masse.
 */
@Composable
fun DialogueMarquage(
    nom: String,
    appliquer: (Long) -> Unit,
    fermer: () -> Unit,
) {
    // All cutoffs are in seconds, computed from the current time again on each recomposition.
    val maintenant = System.currentTimeMillis() / 1000
    var choixDate by remember { mutableStateOf(false) }

    if (choixDate) {
        val etat = rememberDatePickerState()
        // Converts the picked milliseconds to seconds and adds 86399, so 86_400_000 ms becomes
        // 86_400 + 86_399 = 172_799. With no date picked it only closes.
        fun valider() {
            // Jusqu'au jour choisi inclus (dernière seconde de ce jour).
            etat.selectedDateMillis?.let { appliquer(it / 1000 + 86399) }
            fermer()
        }
        // The confirm button stays disabled until the picker holds a date, so valider normally has
        // a value to apply.
        DatePickerDialog(
            onDismissRequest = fermer,
            confirmButton = {
                TextButton(
                    onClick = ::valider,
                    enabled = etat.selectedDateMillis != null,
                    modifier = Modifier.testTag("marquage-date-ok"),
                ) {}
            },
            dismissButton = { TextButton(onClick = fermer) {} },
        ) {
            DatePicker(state = etat)
        }
        // Returning here stops the choice list from being composed on top of the picker.
        return
    }

    // The cutoff is captured when the option is built, so a choice applies the time from the last
    // composition, not the time of the tap.
    fun rapide(libelle: String, jusqua: Long, etiquette: String) = Choix(
        libelle = libelle,
        tag = etiquette,
        action = {
            appliquer(jusqua)
            fermer()
        },
    )

    DialogueChoix(
        titre = nom,
        fermer = fermer,
        choix = listOf(
            rapide("Tout jusqu'à aujourd'hui", maintenant, "marquage-tout"),
            rapide("Ce qui a plus d'une semaine", MarquageEnMasse.ilYA(maintenant, 7), "marquage-7"),
            rapide("Ce qui a plus d'un mois", MarquageEnMasse.ilYA(maintenant, 30), "marquage-30"),
            rapide("Ce qui a plus de trois mois", MarquageEnMasse.ilYA(maintenant, 90), "marquage-90"),
            Choix(
                libelle = "Choisir une date…",
                tag = "marquage-date",
                action = { choixDate = true },
            ),
        ),
        annuler = "Annuler",
        tagAnnuler = "marquage-annuler",
    ) {}
}
