/*
 * Immutable record of a track: key, artist, title, station and a Long le.
 */
package fr.talraria.aceradios.donnees

data class TitreValide(
    val cle: String,
    val artiste: String,
    val titre: String,
    val station: String,
    val le: Long,
)
