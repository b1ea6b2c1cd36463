package fr.talraria.aceradios.coeur

/**
 * Quand garder l'écran allumé : jamais, seulement sur l'écran Lecture, ou
 * toujours quand l'appli est au premier plan. [code] est la valeur stockée,
 * [libelle] le texte affiché.
 */
enum class ModeEcranAllume(val code: String, val libelle: String) {
    /**
     * The codes are stored; renaming one turns saved settings into JAMAIS through de.
     */
    JAMAIS("jamais", "Jamais"),
    LECTURE("lecture", "Seulement sur l'écran Lecture"),
    TOUJOURS("toujours", "Toujours quand l'appli est au premier plan");

    companion object {
        /** Code inconnu/absent → JAMAIS (le défaut discret). */
        fun de(code: String?): ModeEcranAllume =
            entries.firstOrNull { it.code == code } ?: JAMAIS
    }
}
