/*
 * Pairs a station string with an integer count; as a data class, instances compare by value.
 */
package fr.talraria.aceradios.coeur

data class StationPrincipale(val station: String, val diffusions: Int)
