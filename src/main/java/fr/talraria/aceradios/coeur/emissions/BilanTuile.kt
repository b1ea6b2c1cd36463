/*
 * Groups plain counts into one value with no behaviour of its own.
 */
package fr.talraria.aceradios.coeur.emissions

data class BilanTuile(
    val suivis: Int,
    val inconnues: Int,
    val avecCopies: Int,
    val episodes: Int,
    val ecoutes: Int,
    val depassesParCurseur: Int,
)
