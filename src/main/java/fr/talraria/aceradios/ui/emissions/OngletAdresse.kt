/*
 * Compose tab that adds a stream from a typed address. The address is sent to
 * radios.emissions.ajout.depuisAdresse in a coroutine, and the ResultatAjout that comes back picks
 * the outcome: a ready emission goes to choisir, a network opens FeuilleReseau, and a failure
 * shows its message. Only adresse uses rememberSaveable; message, enCours and reseau use plain
 * remember, so they are not restored along with it.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.emissions.ResultatAjout
import fr.talraria.aceradios.getRadios
import kotlinx.coroutines.launch

/** Ajout depuis l'adresse d'un flux : ce téléphone la lit une fois pour en tirer le titre, puis le
 * relit comme les autres flux (jamais aucun son). Une adresse de réseau ouvre la liste de ses émissions. */
@Composable
internal fun OngletAdresse(choisir: (Emission) -> Unit) {
    val radios = LocalContext.current.getRadios()
    val coroutineScope = rememberCoroutineScope()
    var adresse by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var enCours by remember { mutableStateOf(false) }
    var reseau by remember { mutableStateOf<ResultatAjout.Reseau?>(null) }

    // The sheet stays open while reseau is set; its callback clears both reseau and adresse, so
    // the sheet closes and the field starts empty.
    reseau?.let { recu ->
        FeuilleReseau(recu.nom, recu.liste) {
            reseau = null
            adresse = ""
        }
    }

    OutlinedTextField(
        value = adresse,
        onValueChange = {
            adresse = it
            message = null
        },
        modifier = Modifier.fillMaxWidth().testTag("ajout-adresse"),
        label = { Text("Adresse du flux") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true,
    )
    // For example, "  " is blank, so the button stays disabled; it is also disabled while a lookup
    // runs, which blocks a second submission.
    val valider = adresse.isNotBlank() && !enCours
    Button(
        onClick = {
            enCours = true
            coroutineScope.launch {
                when (val resultat = radios.emissions.ajout.depuisAdresse(adresse)) {
                    is ResultatAjout.Pret -> choisir(resultat.emission)
                    is ResultatAjout.Reseau -> reseau = resultat
                    is ResultatAjout.Echec -> message = resultat.message
                }
                // Runs after whichever branch matched, so the button comes back for the next
                // attempt.
                enCours = false
            }
        },
        enabled = valider,
        modifier = Modifier.testTag("ajout-adresse-valider"),
    ) { Text(if (enCours) "Lecture du flux…" else "Ajouter") }
    // Set only by the Echec branch and shown in the theme's error colour.
    message?.let {
        Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("ajout-adresse-echec"))
    }
    Text(
        "Ce téléphone lit le flux une fois pour trouver le nom de l'émission, puis le relit comme les autres " +
            "(sans télécharger aucun son).",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
