package fr.talraria.aceradios.coeur.emissions

/** Une plage tirée de la comparaison des trames, bornes en millisecondes. */
data class PlageTrames(val debutMs: Long, val finMs: Long, val exacte: Boolean)
