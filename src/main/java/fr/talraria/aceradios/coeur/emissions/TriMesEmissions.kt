/*
 * Sort criteria for the user's shows, each pairing a stored code with a label.
 */
package fr.talraria.aceradios.coeur.emissions

/** Critères de tri de mes émissions. */
enum class TriMesEmissions(val code: String, val libelle: String) {
    MON_ORDRE("ordre", "Mon ordre"),
    NOUVEAUTES("nouveautes", "Nouveautés"),
    NOM("nom", "Nom"),
    STATION("station", "Station");

    companion object {
        /**
         * A null or unknown code yields MON_ORDRE.
         */
        fun de(code: String?): TriMesEmissions = entries.firstOrNull { it.code == code } ?: MON_ORDRE
    }
}
