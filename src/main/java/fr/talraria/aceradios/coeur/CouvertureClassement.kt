/*
 * Holds immutable values describing a ranking's coverage: a partial flag with its reasons, and
 * station, broadcast and title counts.
 */
package fr.talraria.aceradios.coeur

data class CouvertureClassement(
    val partiel: Boolean,
    val raisons: List<String>,
    val stations: Int,
    val stationsFiltre: Int,
    val diffusions: Int,
    val titres: Int,
    val relevesDepuis: String?,
    val periodePrecedente: Boolean,
    val nouveautesPretes: Boolean,
)
