package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Un titre dont la pochette est exclue, identifié par [cle].
 */
@Serializable
data class ExclusionPochette(
    val cle: String,
    val artiste: String = "",
    val titre: String = "",
    val url: String? = null,
    val mbidRelease: String? = null,
    val mbidReleaseGroup: String? = null,
    val motif: String? = null,
    val le: Long = 0,
)
