/*
 * Sends each pending contest from the depot through the given function, in the order enAttente
 * returns them.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.PlageContestee
import fr.talraria.aceradios.coeur.emissions.ResultatSignalement

/**
 * Rejoue la file des contestations en attente ; s'arrête au premier envoi
 * non abouti.
 */
object RejeuContestations {
    suspend fun rejouer(
        depot: DepotContestations,
        envoyer: suspend (String, PlageContestee) -> ResultatSignalement,
    ) {
        for ((identifiant, contestee) in depot.enAttente()) {
            // RECU, CONFIRME and REFUSE count as settled and move on to the next contest. Any
            // other result ends the whole replay at once, and the remaining contests wait for a
            // later call.
            when (envoyer(identifiant, contestee)) {
                ResultatSignalement.RECU,
                ResultatSignalement.CONFIRME,
                ResultatSignalement.REFUSE,
                -> continue
                else -> return
            }
        }
    }
}
