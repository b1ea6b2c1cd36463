/*
 * Lets the user pick a podcast export through the system document picker, reads it, turns it into
 * a resume plan and applies that plan on request. Four remembered states drive the screen: the
 * pending plan, an error message, the applied report and a busy flag. Picking a file reads it on
 * the IO dispatcher and parses and plans it on the Default dispatcher, then either stores the plan
 * or sets a message. Pressing the full-resume button hands the plan to the emissions service,
 * swaps the plan for the returned report, and the report offers an undo.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.PlanReprise
import fr.talraria.aceradios.coeur.emissions.ReprisePodcasts
import fr.talraria.aceradios.emissions.ServiceEmissions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Plafond de lecture de l'export : 16 Mio ; au-delà, le contenu lu est tronqué. */
private const val TAILLE_MAX = 16 * 1024 * 1024

/** Le panneau « reprise » : importer un export podplay (émissions suivies, épisodes écoutés, positions et vitesses). Il choisit le fichier par SAF, le lit, laisse le coeur calculer le plan de reprise, le montre, puis applique la reprise au clic sur « Tout reprendre ». */
@Composable
internal fun PanneauReprise() {
    val ctx = LocalContext.current
    val radios = ctx.radios
    // Coroutines launched from this scope are cancelled when the panel leaves composition.
    val portee = rememberCoroutineScope()
    var reprise by remember { mutableStateOf<PlanReprise?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var resultat by remember { mutableStateOf<ServiceEmissions.ResultatReprise?>(null) }
    var enCours by remember { mutableStateOf(false) }
    // The callback gets a null uri when the picker is dismissed.
    val selecteur = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult // choix annulé : rien n'est touché
        portee.launch {
            // Clears any earlier report as soon as a new file is chosen, so an old result is not
            // shown beside a new plan.
            resultat = null
            val texte = withContext(Dispatchers.IO) {
                // Any exception while opening or reading, and a null stream, both end as a null
                // text, which selects the unreadable-file message below.
                runCatching {
                    ctx.contentResolver.openInputStream(uri)
                        ?.use { it.readBytes().take(TAILLE_MAX).toByteArray().decodeToString() }
                }.getOrNull()
            }
            // Parsing and planning run off the main thread; lu is null when the text is null or
            // when lire or planifier yields null.
            val lu = texte?.let { t ->
                withContext(Dispatchers.Default) {
                    ReprisePodcasts.lire(t)?.let { ReprisePodcasts.planifier(it) }
                }
            }
            // The previous plan is always replaced, so a failed or empty import also hides an
            // earlier plan.
            reprise = lu?.takeIf { it.emissions.isNotEmpty() }
            // Checks run in order: a null text gives the read error, a null lu gives the
            // wrong-format error, and a plan with no emissions gives the empty-file error; a
            // usable plan clears the message.
            message = when {
                texte == null -> "Ce fichier n'a pas pu être lu."
                lu == null -> "Ce n'est pas un fichier de reprise ace-podcasts-1 (ace-podcasts-1.json)."
                lu.emissions.isEmpty() -> "Ce fichier ne contient aucune émission suivie."
                else -> null
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Reprenez votre écoute depuis podplay : émissions suivies, épisodes écoutés, " +
                "positions et vitesses (fichier ace-podcasts-1.json).",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(
            onClick = { selecteur.launch(arrayOf("*/*")) },
            modifier = Modifier.testTag("reprise-choisir"),
        ) { Text("Choisir le fichier…") }
        message?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.testTag("reprise-message"),
            )
        }
        reprise?.let { plan ->
            val sansEmission = plan.bilan.libelleSansEmission()
            // When libelleSansEmission is empty the line ends right after libelle with a period;
            // otherwise ", " and that text come before the period.
            Text(
                "À reprendre : ${plan.bilan.libelle()}" +
                    (sansEmission.takeIf { it.isNotEmpty() }?.let { ", $it" }.orEmpty()) + ".",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.testTag("reprise-resume"),
            )
            // The speed line appears only when at least one emission has a speed.
            if (plan.bilan.vitesses > 0) {
                Text(
                    "Vitesses retenues pour ${plan.bilan.vitesses} émission(s).",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Disabling the button while enCours is true keeps a second click from applying the
            // same plan twice.
            Button(
                enabled = !enCours,
                onClick = {
                    enCours = true
                    portee.launch {
                        // The service call runs on the IO dispatcher; the state updates after it
                        // run back on the composition's dispatcher.
                        val compteRendu = withContext(Dispatchers.IO) {
                            radios.emissions.reprendrePodcasts(plan)
                        }
                        resultat = compteRendu
                        // Clearing the plan removes the button, so the report is the only thing
                        // shown afterwards.
                        reprise = null
                        enCours = false
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("reprise-tout"),
            ) {
                Text(if (enCours) "Reprise en cours…" else "Tout reprendre")
            }
        }
        // Built the same way as the plan summary, but from the report's own bilan.
        resultat?.let { compteRendu ->
            val sansEmission = compteRendu.bilan.libelleSansEmission()
            Text(
                "Repris : ${compteRendu.bilan.libelle()}" +
                    (sansEmission.takeIf { it.isNotEmpty() }?.let { ", $it" }.orEmpty()) + ".",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.testTag("reprise-compte-rendu"),
            )
            Text(
                "Votre épisode en cours vous attend sur l'accueil : « Reprendre ».",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Unlike reprendrePodcasts, annulerReprise is called directly in the click handler,
            // not on the IO dispatcher.
            TextButton(
                onClick = {
                    // Annule la reprise appliquée, puis vide le compte-rendu.
                    radios.emissions.annulerReprise(compteRendu)
                    resultat = null
                },
                modifier = Modifier.testTag("reprise-annuler"),
            ) { Text("Annuler la reprise") }
        }
        // Fixed note shown whatever the state.
        Text(
            "Ce téléphone ne contacte aucun serveur pour cela : les épisodes sont retrouvés " +
                "par leur adresse quand les flux sont lus.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
