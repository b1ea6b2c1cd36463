package fr.talraria.aceradios.coeur

/** Une personne créditée sur un morceau : son rôle public ([Morceaux.ROLES]), son nom, son MBID. */
data class Credit(val role: String, val nom: String, val mbidArtiste: String?)
