package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/** Changement de nom, de groupe ou de logo d'une station, daté par [le]. */
@Serializable
data class StationChangee(
    val id: String,
    val nom: String,
    val groupe: String,
    val logo: String,
    val le: Long,
)
