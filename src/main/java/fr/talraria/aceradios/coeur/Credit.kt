package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/** Une personne créditée sur un morceau : son rôle public ([Morceaux.ROLES]), son nom, son MBID. */
@Serializable
data class Credit(val role: String, val nom: String, val mbidArtiste: String?)
