package fr.talraria.aceradios.coeur.emissions

/**
 * Les notes d'un épisode (`<description>` du flux, souvent du HTML) ramenées à un texte court.
 */
object NotesTexte {
    /** Plafond des notes portées par l'épisode. */
    const val MAX = 500

    /**
     * Plafond des notes du flux gardées pour la fiche d'une émission.
     */
    const val MAX_DESCRIPTION = 700

    /** Un saut dans la note = un saut dans le texte. */
    private val SAUTS = Regex("""(?i)<\s*(br|/p|/li|/div)\s*/?>""")
    private val BALISES = Regex("<[^>]*>")

    /** Espaces horizontaux seuls : les sauts, c'est [LIGNES]. */
    private val ESPACES = Regex("[ \\t\\u00a0]+")

    /** Tout espace autour d'un saut plus les lignes vides empilées se rabattent en un saut
     * de paragraphe. */
    private val LIGNES = Regex("""\s*\n\s*(\n\s*)+""")

    /**
     * HTML de `<description>` → texte multiligne : les sauts de bloc deviennent des « \n »,
     * les autres balises tombent, les entités passent par [AnalyseFlux.decoder], les espaces
     * se rabattent. Null si rien ne reste ; au-delà de [max], coupé avec « … ».
     */
    fun abreger(html: String?, max: Int = MAX): String? {
        html ?: return null
        // Block breaks become newlines before the other tags are removed; otherwise a <br> would
        // vanish and join two lines.
        val brut = BALISES.replace(SAUTS.replace(html, "\n"), "")
        // Entities are decoded after the tags are removed, so an encoded "&lt;" in the text is
        // never removed as a tag.
        val texte = AnalyseFlux.decoder(brut)
            .replace(ESPACES, " ")

        // Stacked blank lines collapse, leaving at most one empty line between paragraphs.
        val propre = texte
            .replace(LIGNES, "\n\n")
            .trim()
        if (propre.isEmpty()) return null
        // The result is at most max characters: with max 500, a 600-character text becomes 499
        // characters plus "…".
        return if (propre.length > max) propre.take(max - 1).trimEnd() + "…" else propre
    }

}
