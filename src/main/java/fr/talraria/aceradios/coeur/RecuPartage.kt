package fr.talraria.aceradios.coeur

/**
 * Ce que l'app a recu d'un partage Android. Neutre : pas de type du SDK, donc
 * testable hors emulateur.
 */
data class RecuPartage(
    val textes: List<String> = emptyList(),
    val sujet: String? = null,
    val titreExtra: String? = null,
    val uris: List<String> = emptyList(),
    val types: List<String> = emptyList(),
    val extras: List<String> = emptyList(),
) {
    /**
     * This is true if any received MIME type starts with image/, even alongside text types.
     */
    val image: Boolean get() = types.any { it.startsWith("image/") }

    /** Tout le texte utile du partage, dedoublonne, borne a 4000 caracteres. */
    val brut: String
        get() = (listOfNotNull(sujet, titreExtra) + textes + uris)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString("\n")
            .take(4000)
}
