package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Un couple (artiste, titre) écarté, avec l'instant facultatif où il l'a été ([le]).
 */
@Serializable
data class TitreEcarte(
    val artiste: String,
    val titre: String,
    val le: Long? = null,
)
