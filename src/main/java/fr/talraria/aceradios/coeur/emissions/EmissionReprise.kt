/*
 * Immutable value record for a feed address, title, flags and per-key Long positions.
 */
package fr.talraria.aceradios.coeur.emissions

/**
 * vitesse may be null, and nbEcoutes is stored apart from the ecoutes list size.
 */
data class EmissionReprise(
    val flux: String,
    val titre: String,
    val prioritaire: Boolean,
    val vitesse: Double?,
    val ecoutes: List<String>,
    val positions: Map<String, Long>,
    val nbEcoutes: Int,
)
