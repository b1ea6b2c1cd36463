package fr.talraria.aceradios.coeur.emissions

/**
 * L'état d'analyse d'un flux.
 * Vocabulaire fermé : un code inconnu, vide ou absent se lit `INCONNU`.
 */
enum class EtatAnalyse(val code: String) {
    OK("ok"),
    ECHEC("echec"),
    EN_ATTENTE("en_attente"),
    /**
     * Never matched by code; any input reaches INCONNU only through the fallback.
     */
    INCONNU(""),
    ;

    companion object {
        fun de(code: String?): EtatAnalyse =
            entries.firstOrNull { it.code == code && it.code.isNotEmpty() } ?: INCONNU
    }
}
