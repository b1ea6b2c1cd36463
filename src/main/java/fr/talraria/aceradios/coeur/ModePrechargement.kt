package fr.talraria.aceradios.coeur

/**
 * Quand précharger : Wi-Fi seulement, toujours ou jamais. [code] est la valeur
 * stockée, [libelle] le texte affiché.
 */
enum class ModePrechargement(val code: String, val libelle: String) {
    /**
     * Stored codes; an unknown or renamed one reads back as WIFI.
     */
    WIFI("wifi", "Wi-Fi seulement"),
    TOUJOURS("toujours", "Toujours"),
    JAMAIS("jamais", "Jamais");

    companion object {
        /** Code inconnu/absent → WIFI. */
        fun de(code: String?): ModePrechargement = entries.find { it.code == code } ?: WIFI
    }
}
