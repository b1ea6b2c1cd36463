package fr.talraria.aceradios.coeur.emissions

/**
 * Une station d'un compte : son identifiant, son nom et un nombre associé.
 */
data class StationCompte(val id: String, val nom: String, val nombre: Int)
