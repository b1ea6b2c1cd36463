package fr.talraria.aceradios.coeur

/**
 * Priorité à l'écoute : pendant le démarrage d'une station, le travail
 * d'arrière-plan cède la place.
 */
class PrioriteEcoute(
    private val horlogeMs: () -> Long,
    private val dormir: (Long) -> Unit,
) {

    /**
     * Volatile so that a thread calling delaiMs sees writes from other threads. The three fields
     * are not updated as one unit.
     */
    @Volatile
    private var demandeLe = 0L

    @Volatile
    private var enLecture = false

    @Volatile
    private var sonLe = 0L

    /** L'utilisateur vient de demander une radio : priorité à maintenant. */
    fun stationDemandee() {
        demandeLe = horlogeMs()
        // Cleared so the grace window counts from the first sound of this request, not from an
        // earlier one.
        sonLe = 0L
        enLecture = true
    }

    /** La lecture produit du son ; seul le premier son après la demande est retenu. */
    fun sonEntendu() {
        // Sound with no pending request keeps playback on but opens no grace window.
        if (demandeLe != 0L && sonLe == 0L) {
            sonLe = horlogeMs()
        }
        enLecture = true
    }

    /** La lecture s'arrête, la priorité se lève. */
    fun lectureArretee() {
        enLecture = false
        demandeLe = 0L
        sonLe = 0L
    }

    /**
     * Attente conseillée : 0 hors lecture ; [PAUSE_MS] pendant le démarrage
     * (jusqu'à [GRACE_MS] après le premier son, au plus [DEMARRAGE_MAX_MS]
     * après la demande) ; [RALENTI_MS] sinon.
     */
    fun delaiMs(): Long {
        if (!enLecture) return 0L
        val maintenant = horlogeMs()
        val demande = demandeLe
        if (demande != 0L) {
            val son = sonLe
            // Example: request at 0 s and first sound at 3 s gives a pause until 13 s. With no
            // sound, the pause lasts until 60 s.
            val fenetreFin =
                if (son == 0L) demande + DEMARRAGE_MAX_MS
                else minOf(son + GRACE_MS, demande + DEMARRAGE_MAX_MS)
            if (maintenant < fenetreFin) return PAUSE_MS
        }
        return RALENTI_MS
    }

    /**
     * Cède la place le temps dû, ou jusqu'à [arret]. Renvoie le temps
     * réellement passé.
     */
    fun ceder(arret: () -> Boolean = { false }): Long {
        val debut = horlogeMs()
        while (!arret()) {
            val delai = delaiMs()
            if (delai == 0L) break
            dormir(delai)
            // The slow-down delay is slept only once. Only the startup pause repeats, until the
            // window ends or arret returns true.
            if (delai == RALENTI_MS) break
        }
        return horlogeMs() - debut
    }

    companion object {
        const val RALENTI_MS = 100L
        const val PAUSE_MS = 500L

        /** Durée maximale du démarrage depuis la demande. */
        const val DEMARRAGE_MAX_MS = 60_000L

        /** Grâce après le premier son entendu. */
        const val GRACE_MS = 10_000L
    }
}
