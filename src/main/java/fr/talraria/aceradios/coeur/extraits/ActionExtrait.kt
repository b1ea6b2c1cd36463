/*
 * Closed set of four actions; only Prendre carries data, namely a station id, a CibleExtrait
 * target and a count of seconds.
 */
package fr.talraria.aceradios.coeur.extraits

sealed interface ActionExtrait {
    data object Rien : ActionExtrait

    data object Garder : ActionExtrait

    data class Prendre(val stationId: String, val cible: CibleExtrait, val secondes: Int) : ActionExtrait

    data object Abandonner : ActionExtrait
}
