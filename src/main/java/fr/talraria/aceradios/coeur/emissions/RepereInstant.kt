package fr.talraria.aceradios.coeur.emissions

/**
 * Repère temporel à l'instant [tMs] ; [exact] indique si ce repère est précis.
 */
data class RepereInstant(val tMs: Long, val exact: Boolean)
