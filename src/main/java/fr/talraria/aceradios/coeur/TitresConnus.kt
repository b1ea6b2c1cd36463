package fr.talraria.aceradios.coeur

/**
 * Résultat du contrôle des titres : `titres` (cases du mur) et `stations`
 * (stations du mur, par clé).
 */
data class TitresConnus(
    val titres: List<CaseMur>,
    val stations: Map<String, StationMur>,
)
