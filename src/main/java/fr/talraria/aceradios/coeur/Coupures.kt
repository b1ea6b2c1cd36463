package fr.talraria.aceradios.coeur

/**
 * Décide quand un flux a décroché assez souvent pour qu'il vaille mieux passer au suivant que de
 * réarmer le même : par défaut, trois décrochages en cinq minutes.
 */
object Coupures {
    /** Durée de la fenêtre, en secondes. */
    const val FENETRE_S = 300.0
    /**
     * Drops inside the window needed to move on to the next stream.
     */
    const val SEUIL_DECROCHAGES = 3

    /** Le flux a-t-il décroché assez souvent pour ne plus répéter sur lui-même. */
    fun doitBasculer(
        horodatages: Iterable<Double>,
        maintenant: Double,
        seuil: Int = SEUIL_DECROCHAGES,
        fenetre: Double = FENETRE_S,
    ): Boolean = dansLaFenetre(horodatages, maintenant, fenetre).size >= seuil

    /** Les décrochages assez récents pour compter encore. */
    fun dansLaFenetre(
        horodatages: Iterable<Double>,
        maintenant: Double,
        fenetre: Double = FENETRE_S,
    ): List<Double> =
        horodatages.filter { h ->
            val age = maintenant - h
            // Both bounds count: a drop exactly FENETRE_S old still counts, and a future timestamp
            // never does.
            age in 0.0..fenetre
        }
}
