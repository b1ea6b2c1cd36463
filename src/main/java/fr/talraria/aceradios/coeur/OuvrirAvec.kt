/*
 * Lists the ways to pick an app for "open with", each with a stored code and a display label.
 */
package fr.talraria.aceradios.coeur

/** Quelle application choisir pour « ouvrir avec ». */
enum class OuvrirAvec(val code: String, val libelle: String) {
    DEMANDER("demander", "Demander à chaque fois"),
    DERNIERE("derniere", "Dernière application choisie"),
    APPLI("appli", "Toujours la même application"),
    DEFAUT("defaut", "Application par défaut d'Android");

    companion object {
        /**
         * A null or unknown code falls back to DEMANDER.
         */
        fun de(code: String?) = entries.firstOrNull { it.code == code } ?: DEMANDER
    }
}
