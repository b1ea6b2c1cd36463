/*
 * Holds one release-note entry: its text, an optional ticket number and a kind that defaults to
 * "Ajouté".
 */
package fr.talraria.aceradios.coeur

data class PointNouveaute(
    val texte: String,
    val ticket: Int? = null,
    val genre: String = "Ajouté",
)
