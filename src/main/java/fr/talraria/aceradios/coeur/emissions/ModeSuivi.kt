package fr.talraria.aceradios.coeur.emissions

/**
 * Comportement quand un nouvel épisode arrive pour une émission suivie.
 *
 * [DERNIER] n'enchaîne jamais.
 *
 * [SUITE_MAINTENANT] et [SUITE_DEBUT] enchaînent sur l'épisode suivant.
 */
enum class ModeSuivi(val code: String) {
    DERNIER("dernier"),
    SUITE_MAINTENANT("suite-maintenant"),
    SUITE_DEBUT("suite-debut");

    /** Ce mode déclenche-t-il la suite ? */
    val enchaine get() = this != DERNIER

    /**
     * Null or unknown codes give DERNIER, the only mode whose enchaine is false, so nothing
     * chains.
     */
    companion object {
        /** Code inconnu : le comportement d'origine, sans surprise. */
        fun de(code: String?): ModeSuivi = entries.find { it.code == code } ?: DERNIER
    }
}
