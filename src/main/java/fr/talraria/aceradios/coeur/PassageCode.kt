package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Un PassageCode est un code "nu" (famille + chaine opaque) associé à une
 * heure de début.
 */
@Serializable
data class PassageCode(val famille: String, val code: String, val debut: Long)
