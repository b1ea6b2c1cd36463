/*
 * Asks the site object for a device-linking code when the button is pressed, then shows that code,
 * a QR image of its link and a live countdown until it expires. The click runs site.liaison() in a
 * coroutine. A Code result records the local arrival time and stores the code, and an Echec result
 * stores its message for display. Each new non-null code starts an effect that recomputes the
 * remaining time once per second and clears the code when that reaches zero, which hides the whole
 * code block.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.CodeLiaison
import fr.talraria.aceradios.coeur.IssueLiaison
import fr.talraria.aceradios.coeur.LiaisonAppareil
import fr.talraria.aceradios.getRadios
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Déclenche l'affichage d'un code de liaison à saisir sur un autre appareil. Aucune saisie de
 * mot de passe à prévoir.
 */
@Composable
fun RelierUnAutreAppareil() {
    val site = LocalContext.current.getRadios().site
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf<CodeLiaison?>(null) }
    // Local wall-clock time at which the current code arrived; the countdown is measured from it
    // rather than from any server time.
    var obtenuMs by remember { mutableStateOf(0L) }
    var restant by remember { mutableStateOf(0) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // True while a request is in flight; it disables the button so a second click cannot start a
    // parallel request.
    var attente by remember { mutableStateOf(false) }

    // Décompte local jusqu'à la fin de validité du code.
    LaunchedEffect(code) {
        // A null code (none yet, or just expired) ends the effect immediately, so no timer runs
        // without a code.
        val c = code ?: return@LaunchedEffect
        while (true) {
            restant = LiaisonAppareil.restant(c, obtenuMs, System.currentTimeMillis())
            // Clearing the code relaunches this effect with null, which exits at once, and removes
            // the QR and code from the screen.
            if (restant == 0) { code = null; break }
            delay(1000)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                attente = true; erreur = null
                scope.launch {
                    // obtenuMs is assigned before code, so the effect keyed on the new code
                    // already reads the fresh arrival time.
                    when (val r = site.liaison()) {
                        is IssueLiaison.Code -> { obtenuMs = System.currentTimeMillis(); code = r.liaison }
                        is IssueLiaison.Echec -> erreur = r.message
                    }
                    // Reached after either outcome, re-enabling the button.
                    attente = false
                }
            },
            modifier = Modifier.testTag("relier-autre-appareil"),
            enabled = !attente,
        ) { Text("Relier un autre appareil") }

        erreur?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }

        code?.let { c ->
            // L'autre appareil peut scanner ce QR ; il contient le lien de liaison.
            val bitmap = remember(c.lien) { codeQr(c.lien, 440) }
            Column(
                modifier = Modifier.testTag("liaison-code"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // FilterQuality.None scales the bitmap without smoothing, keeping the QR modules'
                // edges sharp at 200 dp.
                Image(
                    bitmap = bitmap,
                    contentDescription = "QR code de liaison",
                    modifier = Modifier.size(200.dp),
                    filterQuality = FilterQuality.None,
                )
                // Makes the code text selectable so the user can copy it instead of retyping it.
                SelectionContainer {
                    Text(c.code, style = MaterialTheme.typography.headlineSmall)
                }
                Text(
                    "Valable encore ${LiaisonAppareil.compteARebours(restant)}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "Sur l'autre appareil : Réglages › Appareil › Code (ou scanner ce QR). Aucun mot de passe à saisir.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
