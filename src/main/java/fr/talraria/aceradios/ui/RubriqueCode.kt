/*
 * Shows the playing station's code when the requested track matches what is playing, and lets the
 * user confirm or dispute it. RubriqueCode reads the current code and title from EtatLecture flows
 * and checks them against the request. It then shows the code and, when sending is allowed, two
 * buttons that call envoyer. envoyer posts the verdict from a coroutine and writes a result line
 * into state remembered per code, which the composable renders below the buttons.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.CodesTitres
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.extraits.TitreIdentifie
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.lecture.EtatLecture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Rubrique « code » : affiche le code de la station et permet de le confirmer ou de le signaler.
// Rien n'est affiché si la station n'a pas de famille de codes, ou si le titre demandé
// n'est pas celui du code courant.

@Composable
fun RubriqueCode(infos: DemandeInfos) {
    val app = LocalContext.current.getRadios()
    val codeCourant by EtatLecture.codeCourant.collectAsStateWithLifecycle()
    val titreCourant by EtatLecture.titre.collectAsStateWithLifecycle()
    // The composable returns early and draws nothing while no code is known.
    val (stationCode, code) = codeCourant ?: return
    // A request with a null stationId accepts whichever station holds the current code.
    if (infos.stationId != null && infos.stationId != stationCode) {
        return
    }
    if (titreCourant?.stationId != stationCode) {
        return
    }
    // The requested artist and title are normalised into a key and compared with the playing
    // title's key, so any difference between the two tracks hides the section.
    if (titreCourant?.titre?.cle != Normalisation.cleTitre(infos.artiste, infos.titre)) {
        return
    }
    val station = app.catalogue.catalogue?.station(stationCode) ?: return
    val famille = CodesTitres.famille(station) ?: return
    Info("Code de la station", code)
    // The code line is already drawn, so refusing to send hides only the buttons and the message.
    if (!app.codes.peutEnvoyer()) {
        return
    }
    val portee = rememberCoroutineScope()
    // Keying on code resets the message to null whenever the code changes, so an old reply never
    // shows under a new code.
    val message = remember(code) {
        mutableStateOf<String?>(null)
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedButton(
            onClick = {
                envoyer(portee, app, famille, stationCode, code, infos, message, "proposer", true)
            },
            content = {
                Text(text = "Code correct")
            }
        )
        OutlinedButton(
            onClick = {
                envoyer(portee, app, famille, stationCode, code, infos, message, "signaler", false)
            },
            content = {
                Text(text = "Code erroné")
            }
        )
    }
    // Nothing is shown until a send has finished.
    val retour = message.value
    if (retour == null) {
        return
    }
    Text(
        text = retour,
        style = MaterialTheme.typography.bodySmall
    )
}

private fun envoyer(
    portee: CoroutineScope,
    app: RadiosApp,
    famille: String,
    stationId: String,
    code: String,
    infos: DemandeInfos,
    message: MutableState<String?>,
    action: String,
    propositionManuelle: Boolean
): Job {
    // portee comes from rememberCoroutineScope, so leaving composition cancels the send before the
    // message is written.
    return portee.launch { 
        // A thrown exception and a null reply both become null and produce the same refusal text.
        val resultat = runCatching {
                app.codes.envoyer(
                    famille,
                    stationId,
                    code,
                    infos.artiste,
                    infos.titre,
                    "manuel",
                    action,
                    propositionManuelle
                )
            }.getOrNull()
        if (resultat != null) {
            if (action == "proposer") {
                // Clearing runs in app.portee rather than portee, so it is not tied to the
                // composable, and its errors are swallowed.
                app.portee.launch {
                    runCatching {
                        app.extraits.effacerPour(TitreIdentifie.Code(famille, code))
                    }
                }
            }
        }
        if (resultat == null) {
            "Envoi refusé ou impossible (une confirmation demande un appareil relié à un compte)."
        } else {
            val statut = resultat.statut
            // A report ignores statut, while a confirmation shows it with underscores turned into
            // spaces, so a_b reads "a b".
            if (action == "signaler") 
                "Signalement envoyé."
            else
                "Merci : correspondance « " + statut.replace('_', ' ') + " »."
        }.let {
            // Writing the state triggers recomposition, which renders the text under the buttons.
            message.value = it
        }
    }
}
