package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Note qualitative d'une station.
 */
@Serializable
data class NoteStation(
    val globale: Int? = null,
    val lettre: String? = null,
    val format: Int? = null,
    val infos: Int? = null,
    val transparence: Int? = null,
    val le: String? = null,
    val complet: Int? = null,
    val reserve: String? = null,
    val verdict: String? = null,
)
