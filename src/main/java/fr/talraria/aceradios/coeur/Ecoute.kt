package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Une écoute d'une station : début, durée mesurée, et si elle est encore ouverte.
 */
@Serializable
data class Ecoute(
    val station: String,
    val debut: Long,
    val duree: Long,
    val ouverte: Boolean = false,
)
