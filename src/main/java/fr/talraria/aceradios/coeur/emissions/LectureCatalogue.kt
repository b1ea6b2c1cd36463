package fr.talraria.aceradios.coeur.emissions

/**
 * Mode de lecture d'une émission. Un code inconnu ou absent retombe sur `dernier`.
 */
enum class LectureCatalogue(val code: String) {
    DERNIER("dernier"),
    AU_CHOIX("au-choix"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, and null also falls back to DERNIER.
         */
        fun de(code: String?): LectureCatalogue =
            entries.firstOrNull { it.code == code } ?: DERNIER
    }
}
