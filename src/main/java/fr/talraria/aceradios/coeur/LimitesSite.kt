package fr.talraria.aceradios.coeur

/**
 * Gestionnaire de limites du site :
 * - **pause par endpoint** armée sur une 429/503 (Retry-After, sinon le défaut de l'endpoint) — les
 *   autres endpoints ne sont pas bloqués ;
 * - **budget client** d'envois à /reconnaitre.php, avec une réserve pour l'écoute
 *   (rangement : 1/min + 40 par fenêtre glissante de 1 h ; écoute : 60 par fenêtre glissante de 1 h).
 */
class LimitesSite(private val horloge: () -> Long) {
    private val pauses = HashMap<String, Long>()
    private val envoisReconnaitre = ArrayDeque<Long>()

    @Synchronized
    fun enPause(cle: String): Boolean = (pauses[cle] ?: 0L) > horloge()

    /** Échéance de pause (ms epoch) ou 0 si libre. */
    @Synchronized
    fun pauseJusqua(cle: String): Long =
        (pauses[cle] ?: 0L).takeIf { it > horloge() } ?: 0L

    @Synchronized
    fun pause(cle: String, dureeS: Long) {
        // Clamped to 1 s..1 day, so zero or negative still pauses for 1 s.
        val jusqua = horloge() + dureeS.coerceIn(1, 86_400) * 1000L
        // Only lengthens a pause, so a shorter Retry-After never ends an active pause early.
        if (jusqua > (pauses[cle] ?: 0L)) pauses[cle] = jusqua
    }

    /** Arme la pause 429/503 de l'endpoint que la réponse concerne (Retry-After, sinon le défaut). */
    fun noter(cle: String, code: Int, retryAfterS: Long?, defautS: Long = 60) {
        if (code == 429 || code == 503) {
            pause(cle, retryAfterS ?: defautS)
        }
    }

    private fun purger() {
        val limite = horloge() - HEURE_MS
        // Times are appended in clock order, so the oldest are first; those one hour old or more
        // leave the window.
        while (envoisReconnaitre.isNotEmpty() && envoisReconnaitre.first() <= limite) {
            envoisReconnaitre.removeFirst()
        }
    }

    /** Envois à /reconnaitre.php dans la fenêtre d'1 h glissante (carnet du budget client). */
    @Synchronized
    fun reconnaissancesHeure(): Int {
        purger()
        return envoisReconnaitre.size
    }

    /** Une reconnaissance peut-elle partir maintenant ? [rangement] = vie de fond (réserve pour l'écoute). */
    @Synchronized
    fun peutReconnaitre(rangement: Boolean): Boolean {
        if (enPause("/api/v1/reconnaitre.php")) return false
        purger()
        if (!rangement) return envoisReconnaitre.size < BUDGET_RECONNAITRE
        val dernier = envoisReconnaitre.lastOrNull()
        // Background tidying waits at least one minute after the last send of any kind.
        if (dernier != null && horloge() - dernier < RANGEMENT_INTERVALLE_MS) return false
        // Tidying may use only 40 of the 60 hourly slots, leaving 20 for listening.
        return envoisReconnaitre.size < BUDGET_RECONNAITRE - RESERVE_ECOUTE
    }

    @Synchronized
    fun noterReconnaissance() {
        purger()
        envoisReconnaitre.addLast(horloge())
    }

    companion object {
        const val BUDGET_RECONNAITRE = 60 // plafond client par heure
        const val RESERVE_ECOUTE = 20 // réservée à la reconnaissance à l'écoute
        const val RANGEMENT_INTERVALLE_MS = 60_000L // rangement : 1 min entre deux passes
        const val PAUSE_ERREUR_PUBS_S = 600L // 10 min
        const val HEURE_MS = 3_600_000L
    }
}
