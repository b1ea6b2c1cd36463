package fr.talraria.aceradios.coeur

/**
 * Logique pure de la minuterie de sommeil.
 * ===
 *
 * Tout est déterministe sur un instant passé en paramètre (jamais d'horloge interne).
 */
object Minuterie {

    /**
     * Les choix proposés, en minutes.
     */
    val CHOIX: List<Int> = listOf(15, 30, 45, 60, 90)

    /**
     * Prolongation en minutes
     */
    const val PROLONGATION = 15

    /** borne basse (une minute) */
    const val MIN = 1

    /** borne haute (dix heures) */
    const val MAX = 600

    /** durée du fondu de fin : baisse continue du volume sur les 30 dernières secondes */
    const val FONDU_MS = 30_000L

    /** Le réglage est-il dans les bornes ? */
    fun valide(minutes: Int): Boolean = minutes in MIN..MAX

    fun demarrer(minutes: Int, maintenantMs: Long): EtatMinuterie {
        require(valide(minutes)) { "Durée de $MIN à $MAX min." }
        // The Long literal keeps the product from overflowing Int. For example, 600 minutes gives
        // 36,000,000 ms.
        return EtatMinuterie(finMs = maintenantMs + minutes * 60_000L, minutes = minutes)
    }

    /** Arrêt à la fin du morceau en cours, sans date de fin. */
    fun finDuMorceau(): EtatMinuterie = EtatMinuterie(finMorceau = true)

    /** Arrêt à la fin de l'épisode en cours, sans date de fin. */
    fun finDeLEpisode(): EtatMinuterie = EtatMinuterie(finEpisode = true)

    /** Volume de sortie en fin d'épisode : plein sans durée restante ou au-delà de [FONDU_MS],
     * sinon décroissance linéaire jusqu'à 0 à la coupe. */
    fun volumeFinEpisode(restantMs: Long?): Float {
        if (restantMs == null || restantMs >= FONDU_MS) return 1f
        // A negative remainder counts as zero. For example, 15,000 ms left gives 0.5.
        return (restantMs.coerceAtLeast(0L).toFloat() / FONDU_MS).coerceIn(0f, 1f)
    }

    /** Prolongation de l'extinction, plafonnée à [MAX] minutes à partir de maintenant. */
    fun prolonger(e: EtatMinuterie, maintenantMs: Long, minutes: Int = PROLONGATION):
            EtatMinuterie {
        // An absent or already passed end extends from now rather than from the past. An end ten
        // minutes ago plus 15 gives now plus 15 minutes.
        val base = maxOf(e.finMs ?: maintenantMs, maintenantMs)
        // Repeated extensions can never push the end more than MAX minutes past now.
        val butoir = maintenantMs + MAX * 60_000L
        // minutes keeps the original choice, not the extended total.
        return EtatMinuterie(finMs = minOf(base + minutes * 60_000L, butoir), minutes = e.minutes)
    }

    /** Durée restante, en ms (null sans date de fin). */
    fun restantMs(e: EtatMinuterie, maintenantMs: Long): Long? =
        e.finMs?.let { (it - maintenantMs).coerceAtLeast(0L) }

    /** Le délai est écoulé. */
    fun echue(e: EtatMinuterie, maintenantMs: Long): Boolean =
        e.finMs?.let { maintenantMs >= it } ?: false

    /** Volume de sortie du moment : 1.0 en plein, puis une décroissance linéaire sur les
     * dernières [FONDU_MS], jusqu'à 0.0 à la coupe. */
    fun volume(e: EtatMinuterie, maintenantMs: Long): Float {
        val restant = restantMs(e, maintenantMs) ?: return 1f
        if (restant >= FONDU_MS) return 1f
        return (restant.toFloat() / FONDU_MS).coerceIn(0f, 1f)
    }

    /** Libellé de l'état ; vide sans mode ni date de fin. */
    fun libelle(e: EtatMinuterie, maintenantMs: Long): String {
        // A stop mode takes precedence over any end date.
        if (e.finMorceau) return "Arrêt à la fin du morceau"
        if (e.finEpisode) return "Arrêt à la fin de l'épisode"
        val restant = restantMs(e, maintenantMs) ?: return ""
        // Both branches round up, so the label never shows 0 while time remains. 1 ms reads "1 s",
        // and 60,001 ms reads "2 min".
        return if (restant < 60_000L) {
            "Arrêt dans ${(restant + 999) / 1000} s"
        } else {
            "Arrêt dans ${(restant + 59_999) / 60_000} min"
        }
    }

    /** Vrai quand un nouveau titre non vide diffère de celui noté au départ. */
    fun finDuMorceauRadio(titreAuDepart: String?, nouveau: Titre?): Boolean =
        nouveau != null && nouveau.titre.isNotBlank() && titreAuDepart != null &&
                nouveau.cle != titreAuDepart
}
