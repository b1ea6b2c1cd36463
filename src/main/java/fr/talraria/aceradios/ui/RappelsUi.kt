package fr.talraria.aceradios.ui

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.RappelEmission
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.Diffusion
import fr.talraria.aceradios.donnees.NotificationVerification
import fr.talraria.aceradios.rappels.RappelsEmission

/**
 * L'état des rappels posés et l'action pour en basculer un, autour d'une station.
 *
 * Sans notifications autorisées, poser un rappel demande d'abord la permission de
 * notification (API 33) ; le refus est dit en clair plutôt que de poser un rappel muet.
 */
@Composable
fun rememberRappels(s: Station): RappelsStation {
    val contexte = LocalContext.current
    // Keys are collected with the lifecycle, so the toggle tests membership against the latest
    // set.
    val rappelees by RappelsEmission.cles(contexte)
        .collectAsStateWithLifecycle()
    // The broadcast waiting on the permission answer. Null means no request is pending, so a stray
    // result sets nothing.
    val attente = remember { mutableStateOf<Diffusion?>(null) }
    val lancier = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { accorde ->
        val d = attente.value
        if (d != null) {
            if (accorde) poserRappel(contexte, s, d)
            else Toast.makeText(
                contexte,
                "Autorisez les notifications d'acé webRadio pour être rappelé.",
                Toast.LENGTH_LONG,
            ).show()
        }
        // Cleared on both grant and refusal, so a later answer cannot reuse this broadcast.
        attente.value = null
    }
    // Removal is tested first, so taking off a reminder never depends on notifications being
    // allowed.
    val basculer: (Diffusion) -> Unit = { d ->
        if (RappelEmission.cle(s.id, d.debut) in rappelees) {
            RappelsEmission.retirer(contexte, s.id, d.debut)
            Toast.makeText(contexte, "Rappel retiré.", Toast.LENGTH_SHORT).show()
        } else if (NotificationVerification.autorisee(contexte)) {
            poserRappel(contexte, s, d)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On retient l'émission : le rappel se pose si l'on accorde, pas si l'on refuse.
            attente.value = d
            lancier.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Avant l'API 33, la permission ne se demande pas : les notifications sont coupées.
            Toast.makeText(
                contexte,
                "Les notifications d'acé webRadio sont coupées dans Android.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
    return RappelsStation(rappelees, basculer)
}

private fun poserRappel(ctx: Context, s: Station, d: Diffusion) {
    // A false result is reported as a broadcast already begun, and no reminder is kept.
    val pose = RappelsEmission.poser(ctx, s.id, s.nom, d)
    val message = if (pose) {
        "Rappel posé : ${d.titre}, 5 min avant."
    } else {
        "Cette émission a déjà commencé."
    }
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
}
