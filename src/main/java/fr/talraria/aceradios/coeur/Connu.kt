/*
 * Serializable record of a Long, a flag defaulting to false, and an optional string.
 */
package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

@Serializable
data class Connu(
    val maj: Long,
    val supprime: Boolean = false,
    val d: String? = null
)
