package fr.talraria.aceradios.coeur

/**
 * Un morceau (artiste, titre) candidat à l'enrichissement.
 */
data class MorceauAEnrichir(val artiste: String, val titre: String)
