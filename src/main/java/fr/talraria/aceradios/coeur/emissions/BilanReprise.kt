/*
 * Counts what a restore recovered and turns those counts into French labels for the resume
 * message; vitesses is not shown in libelle, and sansEmission has its own label.
 */
package fr.talraria.aceradios.coeur.emissions

/** Ce qui a été retrouvé dans les épisodes, pour le message de reprise. */
data class BilanReprise(
    val emissions: Int, // émissions dont les épisodes ont été retrouvés
    val ecoutes: Int, // épisodes marqués écoutés
    val positions: Int, // positions de reprise restaurées
    val vitesses: Int, // vitesses d'émission restaurées
    /** Épisodes dont l'émission n'a pas été retrouvée. */
    val sansEmission: Int = 0,
) {
    /** L'annonce des épisodes sans émission retrouvée ("" s'il n'y en a pas). */
    fun libelleSansEmission() = if (sansEmission == 0) "" else pluriel(sansEmission, "épisode sans émission retrouvée", "épisodes sans émission retrouvée")

    /**
     * Joins three counts, so 2, 1, 0 gives "2 émissions, 1 épisode écouté, 0 position reprise".
     */
    fun libelle(): String =
        pluriel(emissions, "émission", "émissions") + ", " +
            pluriel(ecoutes, "épisode écouté", "épisodes écoutés") + ", " +
            pluriel(positions, "position reprise", "positions reprises")

    /**
     * Uses the singular for 0 and 1, and the plural only above 1.
     */
    private fun pluriel(n: Int, un: String, plusieurs: String) = "$n " + if (n > 1) plusieurs else un
}
