package fr.talraria.aceradios.coeur

/**
 * Prochaine vérification du flux : se cale sur la fin du morceau quand elle est
 * connue, avec une marge, pour ne pas interroger trop tôt ni trop tard.
 */
object Sobriete {
    const val SANS_FIN = 30L
    const val PLANCHER = 15L
    const val PLAFOND = 360L
    const val SANS_TITRE = 60L
    const val IMPOSSIBLE = 1800L
    const val MARGE = 8L
    const val FIN_DEPASSEE = 20L
    private const val DUREE_MAX = 3 * 60 * 60L // au-delà, durée jugée invalide

    /**
     * @param facteur Multiple appliqué aux délais par défaut ; il ne s'applique
     * pas quand la fin du morceau est connue.
     */
    fun prochaineLecture(
        maintenant: Long,
        fin: Long? = null,
        debut: Long? = null,
        dureeS: Long? = null,
        titre: Boolean = true,
        impossible: Boolean = false,
        facteur: Int = 1,
    ): Long {
        // impossible overrides every other input and is never scaled by facteur.
        if (impossible) return IMPOSSIBLE
        // For example, facteur 4 gives 240 s, and results above PLAFOND are capped at 360.
        if (!titre) return minOf(PLAFOND, SANS_TITRE * facteur)
        // An explicit fin wins. Otherwise the end is debut + dureeS, but only for durations from 1
        // s to 3 h.
        val bonne = fin ?: if (debut != null && dureeS != null && dureeS in 1..DUREE_MAX) debut + dureeS else null
        if (bonne == null) return minOf(PLAFOND, SANS_FIN * facteur)
        // Once the end plus MARGE has passed, the retry is a fixed 20 s that facteur does not
        // scale.
        if (bonne + MARGE <= maintenant) return FIN_DEPASSEE
        // For example, end 100 and now 50 give 58 s. The result is clamped to PLANCHER..PLAFOND.
        return maxOf(PLANCHER, minOf(PLAFOND, bonne + MARGE - maintenant))
    }

    /** Valeur par défaut du mode économe. */
    const val DEFAUT_ECONOME = true

    /** Multiple des cadences en mode économe. */
    const val FACTEUR = 2

    /** Multiplie une cadence par [FACTEUR] en mode économe. */
    fun cadence(secondes: Long, econome: Boolean): Long = if (econome) secondes * FACTEUR else secondes

    /** Multiplie une durée par [FACTEUR] en mode économe. */
    fun duree(secondes: Long, econome: Boolean): Long = if (econome) secondes * FACTEUR else secondes

    /** Facteur de réduction : doublé en mode économe, doublé encore en arrière-plan. */
    fun facteur(econome: Boolean, arrierePlan: Boolean = false): Int = (if (econome) FACTEUR else 1) * (if (arrierePlan) FACTEUR else 1)

    /** Préchargement du titre suivant : coupé en mode économe. */
    fun prechargement(econome: Boolean): Boolean = !econome
}
