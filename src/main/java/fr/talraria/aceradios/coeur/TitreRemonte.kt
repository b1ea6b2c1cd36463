package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/** Un titre d'une [Remontee] : début et fin (s), pochette et code éventuels. */
@Serializable
data class TitreRemonte(
    val artiste: String,
    val titre: String,
    val debut: Long,
    val fin: Long? = null,
    val pochette: String? = null,
    val code: String? = null,
)
