/*
 * Builds a playlist from the titles a station has aired and proposes it to radios.myMusic, either
 * from a chip tap or automatically when shown. The shared envoyer lambda checks the player's
 * readiness, gathers the aired titles, builds the playlist and suspends until the player answers.
 * On acceptance it shows a toast and calls surFermeture. Otherwise it sets refus, which opens a
 * dialog. When a permission is missing, the dialog can request it, and a grant makes the launcher
 * callback run envoyer again.
 */
package fr.talraria.aceradios.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.LibellesMorceau
import fr.talraria.aceradios.coeur.ListesWebradio
import fr.talraria.aceradios.coeur.Station
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@Composable
fun BoutonPlaylistRadio(
    s: Station,
    automatique: Boolean = false,
    surFermeture: () -> Unit = {},
) {
    val context = LocalContext.current
    val radios = context.getRadios()
    val scope = rememberCoroutineScope()
    // A non-null refus both opens the dialog and supplies its message, so setting it to null
    // closes the dialog.
    var refus by remember { mutableStateOf<String?>(null) }
    // Chooses the dialog buttons: Autoriser plus Plus tard when true, a single Fermer otherwise.
    var sansAccord by remember { mutableStateOf(false) }

    // Assigned after the launcher, whose callback needs to call it back.
    lateinit var envoyer: () -> Unit

    val demande = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { accorde ->
        if (accorde) {
            refus = null
            envoyer()
        }
    }

    // Keyed on scope, radios, s and surFermeture, so the lambda is rebuilt only when one of them
    // changes.
    envoyer = remember<() -> Unit>(scope, radios, s, surFermeture) {
        {
            scope.launch {
                val etat = radios.myMusic.etat()
                if (!etat.pret) {
                    // Set from peutDemander, so the dialog offers the permission request only when
                    // the player says one can be made.
                    sansAccord = etat.peutDemander
                    refus = etat.refusPour("pour ranger cette playlist")
                    return@launch
                }

                // A failure while reading aired titles becomes an empty list instead of cancelling
                // the coroutine.
                val titres = runCatching { radios.diffuses.station(s.id) }.getOrDefault(emptyList())
                val demandee = ListesWebradio.playlistRadio(
                    s.id,
                    s.nom,
                    titres.map { it.artiste to it.titre },
                )
                // Turns the proposer callback into a suspending result. The isActive check skips
                // resuming when the coroutine was cancelled or already resumed.
                val accepte = suspendCancellableCoroutine { k: CancellableContinuation<Boolean> ->
                    radios.myMusic.proposer(demandee) { reponse ->
                        if (k.isActive) k.resume(reponse.acceptee) {}
                    }
                }
                // Cleared so that any later refusal dialog shows only Fermer.
                sansAccord = false
                if (accepte) {
                    Toast.makeText(
                        radios,
                        "Playlist envoyée à acé myMusic, qui la range.",
                        Toast.LENGTH_SHORT,
                    ).show()
                    surFermeture()
                } else {
                    // A null demandee means no playlist was built, which the message distinguishes
                    // from a refusal by the player.
                    refus = if (demandee == null) {
                        "Aucun titre diffusé connu sur 7 jours."
                    } else {
                        "Le lecteur musical a refusé la playlist."
                    }
                }
            }
        }
    }

    if (automatique) {
        // Keyed on s.id, so the playlist is sent once per station rather than on every
        // recomposition.
        LaunchedEffect(s.id) {
            envoyer()
        }
    } else {
        AssistChip(onClick = { envoyer() }, label = { Text(LibellesMorceau.playlist(s.nom)) })
    }

    refus?.let { message ->
        AlertDialog(
            onDismissRequest = {
                refus = null
                surFermeture()
            },
            confirmButton = {
                if (sansAccord) {
                    // A grant triggers the launcher callback, which clears refus and calls envoyer
                    // again.
                    TextButton(onClick = { demande.launch("fr.talraria.acemymusic.permission.PROPOSER_LISTES") }) {
                        Text("Autoriser")
                    }
                } else {
                    TextButton(onClick = {
                        refus = null
                        surFermeture()
                    }) { Text("Fermer") }
                }
            },
            dismissButton = if (sansAccord) {
                {
                    TextButton(onClick = {
                        refus = null
                        surFermeture()
                    }) { Text("Plus tard") }
                }
            } else {
                null
            },
            title = { Text("Playlist de ${s.nom}") },
            text = { Text(message) },
        )
    }
}
