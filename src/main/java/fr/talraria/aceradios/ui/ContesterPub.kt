/*
 * Sends a contestation of one ad section to the emissions service, then speaks the returned result
 * as a message built by SectionsPubs.
 */
package fr.talraria.aceradios.ui

import android.content.Context

import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.SectionsPubs
import fr.talraria.aceradios.emissions.ServiceEmissions
import fr.talraria.aceradios.lecture.EtatLecture

// Conteste la pub auprès du service et annonce le résultat.
internal suspend fun contesterPub(
    service: ServiceEmissions,
    emission: String?,
    episode: String,
    p: PlagePub,
    contexte: Context,
) {
    // A null show name is sent as an empty string, and the file targeted by playback is read from
    // EtatLecture at the moment of the call.
    val resultat =
        service.contesterPub(
            emission ?: "",
            episode,
            p,
            EtatLecture.fichierVise.value,
        )
    dire(contexte, SectionsPubs.messageContestation(resultat))
}
