package fr.talraria.aceradios.coeur.emissions

/** L'état d'une source mesurée. Quatre états. */
enum class EtatFlux(val code: String) {
    OK("ok"),
    VIDE("vide"),
    INJOIGNABLE("injoignable"),
    REGLES_TROP_STRICTES("regles-trop-strictes");

    /**
     * No unknown entry here, unlike EtatAnalyse; an unrecognised code yields null.
     */
    companion object {
        /** Inconnu → null. */
        fun de(code: String?): EtatFlux? = entries.firstOrNull { it.code == code }
    }
}
