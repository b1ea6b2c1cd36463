/*
 * Pairs an Emission with a flag saying whether it is followed.
 */
package fr.talraria.aceradios.coeur.emissions

data class EmissionProposee(
    val emission: Emission,
    val suivie: Boolean
)
