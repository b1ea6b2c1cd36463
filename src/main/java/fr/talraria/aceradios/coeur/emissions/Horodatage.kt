package fr.talraria.aceradios.coeur.emissions

/** Intervalle [debut]–[fin] associé à l'instant [ms], en millisecondes. */
data class Horodatage(val debut: Int, val fin: Int, val ms: Long)
