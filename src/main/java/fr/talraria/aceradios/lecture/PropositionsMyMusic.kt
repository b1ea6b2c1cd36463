package fr.talraria.aceradios.lecture

import android.content.Context
import android.util.Log

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.ListesWebradio
import fr.talraria.aceradios.coeur.Station
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse
import fr.talraria.contrat.mymusic1.TitreDemande

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Propose à **myMusic** les titres diffusés par une station : la playlist « proche », ou la
 * playlist entière en attente d'une coupure (station courante).
 *
 * Les sources vivent dans [PassagesStation] et la construction des listes dans [ListesWebradio].
 */
class PropositionsMyMusic(private val svc: LectureService) {

    private val sources by lazy { PassagesStation(svc.getRadios()) }

    fun disponible(): Boolean = svc.getRadios().myMusic.disponible()
    fun etat(): String = svc.getRadios().myMusic.etat().name

    /** Playlist « proche » de la station donnée. */
    suspend fun proche(s: Station): Reponse = proposer(s) { diffuses ->
        ListesWebradio.playlistProche(s.id, s.nom, diffuses)
    }

    /** Playlist entière de la station courante, en attente d'une coupure. */
    fun attente(rappel: (Reponse) -> Unit) {
        // Without a current station, the callback runs at once with a refusal and nothing is
        // launched.
        val s = svc.stationCourante ?: run { rappel(Reponse.refusee(MOTIF_SANS_STATION)); return }
        // The work runs in the service scope, so the callback fires later from that coroutine.
        svc.scope.launch {
            val (diffuses, olderDiffuses) = sources.passages(s.id)
            val autres = sources.autresRadios(s.id)
            val attente = ListesWebradio.titresAttente(
                s.id, diffuses, olderDiffuses, autres,
                svc.getRadios().aimes.liste.value, svc.getRadios().ecartes.liste.value)
            val liste = ListesWebradio.attenteCoupure(s.id, s.nom, attente.titres)
            // A null list means the station, the other radios and the liked titles gave nothing.
            // The request is refused rather than sent empty.
            if (liste == null) {
                Log.i(JOURNAL, "attente : non proposée (aucun titre connu : station, autres radios et aimés vides)")
                rappel(Reponse.refusee("aucun_titre"))
                return@launch
            }
            Log.i(JOURNAL, "attente : proposée à myMusic (${liste.titres.size} titres, source ${attente.source.name.lowercase()})")
            rappel(envoyer(liste))
        }
    }

    /** Récupère les passages de la station, construit la liste et l'envoie. */
    private suspend fun proposer(s: Station, liste: (List<TitreDemande>) -> ListeDemandee?): Reponse {
        val (diffuses, olderDiffuses) = sources.passages(s.id)
        // Unlike the waiting list, this list filters only the discarded titles and ignores other
        // radios and liked titles.
        return liste(ListesWebradio.titresDiffuses(
            s.id, diffuses, olderDiffuses, svc.getRadios().ecartes.liste.value))?.let { envoyer(it) }
            ?: Reponse.refusee("aucun_titre")
    }

    private suspend fun envoyer(liste: ListeDemandee): Reponse =
        suspendCancellableCoroutine { k ->
            svc.getRadios().myMusic.proposer(liste) { reponse -> if (k.isActive) k.resume(reponse) }
        }

    companion object {
        const val JOURNAL = "AttenteMyMusic"
        const val MOTIF_SANS_STATION = "sans_station"
    }
}
