package fr.talraria.aceradios.coeur

/**
 * Ce que fait l'appli pendant une pause publicitaire. [code] est la valeur
 * stockée, [libelle] le texte affiché.
 */
enum class ModePub(val code: String, val libelle: String) {
    RIEN("rien", "Ne rien faire"),
    BAISSER("baisser", "Baisser le son (−15 dB)"),
    MUSIQUE("musique", "Jouer ma musique d'attente"),
    SUIVANT("suivant", "Passer au favori suivant");

    /**
     * Exact, case-sensitive match: "Rien", null or a removed code all give RIEN.
     */
    companion object {
        /** Code inconnu/absent → RIEN. */
        fun de(code: String?): ModePub = entries.firstOrNull { it.code == code } ?: RIEN
    }
}
