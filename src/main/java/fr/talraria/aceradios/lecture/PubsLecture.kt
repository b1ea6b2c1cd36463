package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Empreintes
import fr.talraria.aceradios.coeur.ModePub
import fr.talraria.aceradios.coeur.Publicites
import fr.talraria.aceradios.coeur.ResultatSignalementPub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Gestion des pubs pour le service de lecture : reperage par empreintes,
 * signalement a la base commune, contestation et lien avec la machine d'attente.
 */
class PubsLecture(private val svc: LectureService) {

    /** Identifiant de la pub en cours (reconnue par empreinte ou signalee). */
    @Volatile
    var pubId: Long? = null

    var pubParCue: Boolean = false

    private var surveillance: Job? = null

    /** Une pub a ete reperee : met a jour la machine d'attente et passe a la station suivante si c'est le reglage. */
    fun pubDetectee(dureeMs: Long?, id: Long?, source: String) {
        val svc = svc
        val machine = svc.machine
        val avant = machine.pubEnEcoute(svc.maintenantMs())
        machine.pubDetectee(svc.maintenantMs(), dureeMs)
        if (id != null) pubId = id
        EtatLecture.dernierePub.value = source to System.currentTimeMillis() / 1000
        svc.appliquerAttente()
        // Skip only when this call moves the state from "no ad" to "ad", because avant was read
        // before pubDetectee. Repeated detections during the same ad never skip the station again.
        if (!avant && machine.pubEnEcoute(svc.maintenantMs())) {
            val station = svc.stationCourante
            JournalPrechargement.noter("pub rep\u00e9r\u00e9e ($source) sur ${station?.id}")
            if (machine.reglages.modePub == ModePub.SUIVANT) svc.stationSuivante()
        }
    }

    /** Surveillance des pubs : toutes les 20 s, 8 s d'empreintes comparees aux pubs connues de la station. */
    fun surveiller() {
        // Cancelling first keeps a single watch loop running.
        surveillance?.cancel()
        surveillance = svc.scope.launch {
            while (true) {
                delay(20_000)
                val station = svc.stationCourante ?: continue
                // Nothing is checked while paused or while the waiting state is already active.
                if (!svc.player.isPlaying || svc.machine.etat(svc.maintenantMs()).actif) continue
                if (CapturePcm.secondes() < 8.0) continue
                // A failed fetch counts as no known ads, so the loop keeps running.
                val brutes = runCatching { svc.getRadios().publicites.pour(station.id) }
                    .getOrDefault(emptyList())
                if (brutes.isEmpty()) continue
                // The extract covers the last 8 s, so it started about 8 000 ms ago. resteMs
                // measures the match offset from that start, not from now.
                val quand = svc.maintenantMs() - 8_000
                val hit = withContext(Dispatchers.Default) {
                    val ext = CapturePcm.mono8k(8.0) ?: return@withContext null
                    Publicites.reconnaitre(Empreintes.calculer(ext), brutes)
                }
                // The station may have changed while fingerprints were computed, so a match for
                // the old station is dropped.
                if (hit != null && svc.stationCourante?.id == station.id) {
                    val (brute, offsetMs) = hit
                    val reste = Publicites.resteMs(brute.duree, offsetMs, quand, svc.maintenantMs())
                    // Detections with 1 s or less remaining are ignored.
                    if (reste > 1_000) pubDetectee(reste, brute.id, "empreinte")
                }
            }
        }
    }

    /** Signaler la pub en cours : jusqu'a 10 s d'empreintes vers la base commune. */
    suspend fun signaler() {
        val station = svc.stationCourante ?: return
        val secondes = minOf(10.0, CapturePcm.secondes())
        if (secondes < 3.0) {
            EtatLecture.messagePub.value = "Pas assez de son capté : laissez la radio jouer quelques secondes."
            return
        }
        val empreintes = withContext(Dispatchers.Default) {
            CapturePcm.mono8k(secondes)?.let { Empreintes.calculer(it) }
        }
        if (empreintes == null || empreintes.size < 50) {
            EtatLecture.messagePub.value = "Extrait trop court pour une empreinte."
            return
        }
        // The ad is marked locally before the server answers. MorceauConnu below undoes this mark.
        pubDetectee(null, null, "signalement")
        val resultat = svc.getRadios().publicites
            .signaler(station.id, secondes.roundToInt(), empreintes)
        EtatLecture.messagePub.value = when (resultat) {
            is ResultatSignalementPub.Enregistre -> {
                pubId = resultat.id
                if (resultat.validee) "Pub enregistrée dans la base commune."
                else "Signalement enregistré (validé à partir de 2 comptes)."
            }
            is ResultatSignalementPub.DejaConnue -> {
                if (resultat.id != null) pubId = resultat.id
                "Pub déjà connue ou déjà signalée."
            }
            ResultatSignalementPub.MorceauConnu -> {
                svc.machine.finPubAnnoncee()
                svc.appliquerAttente()
                "Ce passage est un morceau connu : pas une pub."
            }
            is ResultatSignalementPub.Erreur -> resultat.message
        }
    }

    /** « Ce n'est pas une pub » : fin de la pub annoncee et contestation aupres de la base commune. */
    suspend fun pasUnePub() {
        val idPub = pubId
        svc.machine.finPubAnnoncee()
        svc.appliquerAttente()
        EtatLecture.messagePub.value =
            when (svc.getRadios().publicites.contester(idPub)) {
                true -> "Retirée de la base commune."
                false -> "Contestation enregistrée."
                // A null answer with no id means nothing could be contested. The ad is only ended
                // locally.
                null -> if (idPub == null) "Ce n'est plus compté comme une pub."
                else "Contestation impossible pour l'instant (site injoignable)."
            }
    }

}
