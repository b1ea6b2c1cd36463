/*
 * Serializable record tying a station and key to an artist, title and Long value.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

@Serializable
data class EcartTechnique(
    val station: String,
    val cle: String,
    val artiste: String,
    val titre: String,
    val le: Long,
)
