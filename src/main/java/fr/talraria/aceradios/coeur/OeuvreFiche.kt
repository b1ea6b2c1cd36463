package fr.talraria.aceradios.coeur

/**
 * Fiche d'une œuvre : son identifiant [mbid] et son titre.
 */
data class OeuvreFiche(val mbid: String, val titre: String)
