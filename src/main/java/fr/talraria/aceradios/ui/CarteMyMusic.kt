/*
 * Renders a settings card that reports the myMusic state and can ask for its permission. The state
 * comes from EtatMyMusic.de, fed by two DiffuseurAndroid probes: whether a receiver exists and
 * whether the permission is granted. The same probe runs at first composition, on every ON_RESUME
 * and in the permission result callback. The card shows the state's message and offers the
 * Autoriser button only while peutDemander is true.
 */
package fr.talraria.aceradios.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import fr.talraria.aceradios.coeur.EtatMyMusic
import fr.talraria.aceradios.mymusic.DiffuseurAndroid

/**
 * Carte « acé myMusic » de l'écran Réglages.
 * L'état est recalculé à chaque reprise de l'écran et après la demande de permission.
 */
@Composable
fun CarteMyMusic() {
    val contexte = LocalContext.current
    val diffuseur = DiffuseurAndroid(contexte)
    // remember keeps this initial state across recompositions, so only the two assignments below
    // refresh it.
    val etat = remember {
        mutableStateOf(
            EtatMyMusic.de(
                recepteurPresent = diffuseur.recepteur() != null,
                permissionAccordee = diffuseur.permissionAccordee(),
            ),
        )
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        etat.value = EtatMyMusic.de(
            recepteurPresent = diffuseur.recepteur() != null,
            permissionAccordee = diffuseur.permissionAccordee(),
        )
    }
    // The callback ignores the granted flag it receives and rebuilds the state from both probes,
    // so the state still reflects a missing receiver.
    val demande = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        etat.value = EtatMyMusic.de(
            recepteurPresent = diffuseur.recepteur() != null,
            permissionAccordee = diffuseur.permissionAccordee(),
        )
    }
    Carte("acé myMusic") {
        Text(etat.value.message, style = MaterialTheme.typography.bodyMedium)
        if (etat.value.peutDemander) {
            // The result of this system permission request comes back through the demande callback
            // above.
            Button(onClick = { demande.launch("fr.talraria.acemymusic.permission.PROPOSER_LISTES") }) { Text("Autoriser") }
        }
        Text(
            "Webradio n'envoie que des listes (interprète et titre) ; elle ne sait pas si vous avez les " +
                "titres et ne reçoit jamais de fichier.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
