/*
 * The card runs an on-demand check of this device and lists the outcome, one coloured row per
 * result. The first button sets encours, clears the previous list and launches
 * VerificationInteraction.executerPour in a coroutine. The list it returns fills resultat, and
 * encours is then cleared so the button is enabled again. The second button starts the guided
 * check held by the app's verifications.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import fr.talraria.aceradios.getRadios
import kotlinx.coroutines.launch

/** Vérifications après mise à jour : contrôle, à la demande, l'état de cet appareil. */
@Composable
fun CarteVerifications() = Carte("Vérifications après mise à jour") {
    // A null value means no check has finished yet, including while one runs, so no row is drawn.
    var resultat by remember { mutableStateOf<List<VerificationInteraction.Resultat>?>(null) }
    // This disables the button while a check runs, so one run cannot overlap another.
    var encours by remember { mutableStateOf(false) }
    val contexte = LocalContext.current
    // The scope belongs to this composition, and leaving the composition cancels a running check.
    val scope = rememberCoroutineScope()
    Text(
        "Contrôle l'état de cet appareil pour la mise à jour des plugins d'Interactions " +
            "(autorisation d'exécution du serveur, notifications, canal, réseau, verrouillage…). " +
            "Détecter les pièges d'appareil ici, en lecture seule, plutôt qu'en pleine exécution.",
        style = MaterialTheme.typography.bodySmall,
    )
    FilledTonalButton(
        onClick = {
            encours = true
            resultat = null
            scope.launch {
                resultat = VerificationInteraction.executerPour(contexte)
                encours = false
            }
        },
        enabled = !encours,
        modifier = Modifier.padding(top = 8.dp),
    ) { Text(if (encours) "Vérification…" else "Vérifier la configuration de l'appareil") }
    // Le guide des points à vérifier après la mise à jour, suivi dans le bandeau du haut.
    OutlinedButton(
        onClick = { contexte.getRadios().verifications.commencer() },
        modifier = Modifier.testTag("verification-commencer"),
    ) { Text("Commencer la vérification guidée") }
    // Each result gives a label line and a detail line in the same colour.
    for (r in resultat ?: emptyList()) {
        // The colour follows the state: good in tertiary, info in onSurfaceVariant, warning in
        // error. The when has no else, so a new state needs its own branch.
        val couleur = when (r.etat) {
            EtatVerification.BON -> MaterialTheme.colorScheme.tertiary
            EtatVerification.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
            EtatVerification.ATTENTION -> MaterialTheme.colorScheme.error
        }
        Column(Modifier.padding(top = 6.dp)) {
            Text(r.etiquette, style = MaterialTheme.typography.labelMedium, color = couleur)
            Text(r.detail, style = MaterialTheme.typography.bodySmall, color = couleur)
        }
    }
}
