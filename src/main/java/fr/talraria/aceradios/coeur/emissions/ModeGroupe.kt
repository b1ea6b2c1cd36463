package fr.talraria.aceradios.coeur.emissions

/**
 * Ce qu'un groupe montre d'un coup : un seul épisode (le plus récent, comme un podcast
 * ordinaire) ou les non-écoutés (comme un journal).
 */
enum class ModeGroupe(val code: String) {
    /** Un seul épisode : le plus récent. */
    DERNIER("dernier"),

    /** Tous les non-écoutés. */
    TOUS("tous");

    /**
     * Null or any unknown code falls back to DERNIER, so an unrecognised value never fails.
     */
    companion object {
        /** Code inconnu : le simple, aucune surprise. */
        fun de(code: String?): ModeGroupe = entries.find { it.code == code } ?: DERNIER
    }
}
