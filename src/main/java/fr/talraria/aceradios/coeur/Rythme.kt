package fr.talraria.aceradios.coeur

/** Cadencement du suivi de lecture : attente jusqu'à la prochaine interrogation. */
object Rythme {
    /** Plancher : jamais moins de 30 s. */
    const val MINIMUM = 30L

    /**
     * Secondes à attendre avant l'interrogation suivante, entre [MINIMUM] et [maximum].
     *
     * - [fin] connue et à venir → juste après elle (+3 s).
     * - Pas de fin exploitable → repli à [defaut].
     */
    fun attente(fin: Long?, maintenant: Long, defaut: Long = 60, maximum: Long = 300): Long {
        // An end equal to or before now counts as unknown and uses defaut. For example, fin 100
        // and now 40 give 63 s.
        val delai = if (fin != null && fin > maintenant) (fin - maintenant + 3) else defaut
        // The result stays within MINIMUM..maximum.
        return maxOf(MINIMUM, minOf(maximum, delai))
    }
}
