package fr.talraria.aceradios.coeur.emissions

/** Le genre posé, et combien d'émissions le portent. */
data class GenreCompte(val genre: String, val nombre: Int)
