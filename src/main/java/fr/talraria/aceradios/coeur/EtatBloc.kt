package fr.talraria.aceradios.coeur

enum class EtatBloc(val code: String) {
    OK("ok"),

    INTROUVABLE("introuvable"),

    INDISPONIBLE("indisponible");

    /**
     * Lookup matches the code, not the constant name; a null or unknown code yields null.
     */
    companion object {
        /** Retrouve l'état portant ce code, ou null si aucun ne correspond. */
        fun de(code: String?): EtatBloc? = entries.firstOrNull { it.code == code }
    }
}
