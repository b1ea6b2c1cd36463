package fr.talraria.aceradios.lecture

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import fr.talraria.aceradios.coeur.ChronoDemarrage
import fr.talraria.aceradios.coeur.DemarrageDiffere
import fr.talraria.aceradios.coeur.PrioriteEcoute

/** Le chrono de démarrage et la priorité d'écoute, partagés par la lecture. */
object DemarrageLecture {
    /**
     * Work posted through this handler runs on the main thread, whatever thread calls ordre.
     */
    private val main = Handler(Looper.getMainLooper())

    val chrono = ChronoDemarrage(
        SystemClock::elapsedRealtime,
        { ligne -> JournalPrechargement.noter(ligne) },
    )

    val priorite = PrioriteEcoute(
        SystemClock::elapsedRealtime,
        { ms -> Thread.sleep(ms) },
    )

    /** Une station demandée : nouveau chrono de démarrage, et la priorité en est avertie. */
    fun toucher(libelle: String) {
        chrono.commencer(libelle)
        priorite.stationDemandee()
    }

    /** Le premier son est entendu : prévient le chrono et la priorité. */
    fun sonEntendu() {
        chrono.sonEntendu()
        priorite.sonEntendu()
    }

    /**
     * Only the priority is told; the chrono is left as it is.
     */
    fun arret() {
        priorite.lectureArretee()
    }

    /** L'ordre de démarrage, dont les travaux sont postés sur le thread principal. */
    fun ordre() = DemarrageDiffere(chrono) { lancer ->
        main.post(lancer)
    }
}
