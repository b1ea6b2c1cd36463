/*
 * Holds a station name with an integer count of titres.
 */
package fr.talraria.aceradios.donnees

data class StationEntendue(val station: String, val titres: Int)
