/*
 * Builds one row of an episode's ad list. It looks up whether this slot has a contestation,
 * derives the row's flags from it, and builds the row's callbacks. Everything goes to SectionPub,
 * which receives null for the remove action when the slot was not marked by the user.
 */
package fr.talraria.aceradios.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import fr.talraria.aceradios.coeur.emissions.ContestationsPubs
import fr.talraria.aceradios.coeur.emissions.PlageContestee
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.SourcePub
import fr.talraria.aceradios.emissions.ServiceEmissions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Une ligne de la liste des pubs d'un épisode, avec ses actions. */
@Composable
fun LazyItemScope.ElementPub(
    pub: PlagePub,
    contestees: List<PlageContestee>,
    contexte: Context,
    telecommande: Telecommande,
    portee: CoroutineScope,
    service: ServiceEmissions,
    emission: String,
    episode: String,
) {
    // A found contestation makes the row contested; enAttente additionally needs it to be unsent,
    // so a sent contestation stays contested but not pending.
    val contestee = ContestationsPubs.trouver(pub, contestees)
    val estContestee = contestee != null
    // Contestée mais pas encore envoyée
    val enAttente = contestee != null && !contestee.envoyee
    // Action réservée aux plages marquées par l'utilisateur
    val retirer: (() -> Unit)? = if (pub.source == SourcePub.UTILISATEUR) {
        RetirerPubAction(pub, contexte)
    } else null
    val ecouter: () -> Unit = EcouterPubAction(telecommande, pub)
    // The contest and restore callbacks launch work in portee, so a tap returns at once and the
    // service calls run off the click handler.
    val contester: () -> Unit = {
        portee.launch { contesterPub(service, emission, episode, pub, contexte) }
    }
    val remettre: () -> Unit = {
        portee.launch {
            // The spoken confirmation runs only after remettreEnPub returns, because both steps
            // share one coroutine.
            service.remettreEnPub(episode, pub)
            dire(contexte, "C'est de nouveau une pub : elle sera sautée.")
        }
    }
    SectionPub(pub, estContestee, enAttente, ecouter, contester, remettre, retirer)
}
