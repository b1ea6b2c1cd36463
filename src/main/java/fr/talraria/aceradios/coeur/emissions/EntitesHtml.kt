package fr.talraria.aceradios.coeur.emissions

/**
 * Décodage des entités HTML — `&amp;`, `&eacute;`, `&#039;`… — dans un texte.
 *
 * Une entité NOMMÉE inconnue est laissée telle quelle (mieux vaut afficher son texte que
 * l'effacer) ; un point de code hors plage, de substitution (surrogate) ou égal à 11 est
 * laissé tel quel aussi, pour ne pas fabriquer de caractère invalide.
 */
object EntitesHtml {

    // Entité HTML : &, un mot (nommée) ou un point de code (#NNN / #xHH), ;
    private val ENTITE = Regex("&(#[xX][0-9a-fA-F]{1,6}|#[0-9]{1,7}|[A-Za-z][A-Za-z0-9]{1,9});")

    /**
     * The regex only matches names of 2 to 10 characters, so a key outside that length would never
     * be looked up.
     */
    private val NOMMEES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "hellip" to "…", "rsquo" to "’", "lsquo" to "‘",
        "ldquo" to "“", "rdquo" to "”", "laquo" to "«", "raquo" to "»",
        "ndash" to "–", "mdash" to "—", "euro" to "€", "copy" to "©", "reg" to "®",
        "deg" to "°", "middot" to "·", "bull" to "•",
        "eacute" to "é", "egrave" to "è", "ecirc" to "ê", "euml" to "ë",
        "agrave" to "à", "acirc" to "â", "auml" to "ä",
        "icirc" to "î", "iuml" to "ï", "ocirc" to "ô", "ouml" to "ö",
        "ugrave" to "ù", "ucirc" to "û", "uuml" to "ü", "ccedil" to "ç", "oelig" to "œ",
        "Eacute" to "É", "Egrave" to "È", "Agrave" to "À", "Ccedil" to "Ç", "Ecirc" to "Ê",
    )

    /** Déballe les entités nommées et numériques ; le reste de la chaîne passe tel quel. */
    fun decoder(texte: String): String {
        // Without '&' the same instance is returned, with no regex pass.
        if ('&' !in texte) return texte
        return ENTITE.replace(texte) { m ->
            val corps = m.groupValues[1]
            if (corps[0] == '#') {
                // &#N : décimal ; &#xH ou &#XH : hexadécimal. Hors plage Unicode, dans la
                // plage des substituts, ou égal à 11 : l'entité reste telle quelle.
                val code = when {
                    // The regex caps hex at 6 digits and decimal at 7, so the value always fits in
                    // an Int. &#x10FFFF; is the highest code accepted.
                    corps[1] == 'x' || corps[1] == 'X' -> corps.substring(2).toIntOrNull(16)
                    else -> corps.substring(1).toIntOrNull()
                }
                // Zero is excluded by the range too. For example, &#55296; (0xD800) is returned
                // unchanged as text.
                if (code == null || code !in 1..0x10FFFF || code in 0xD800..0xDFFF || code == 11) {
                    m.value
                } else {
                    // Above 0xFFFF this gives two chars. For example, &#x1F600; becomes a
                    // surrogate pair.
                    String(Character.toChars(code))
                }
            } else {
                // The lookup is case-sensitive. "Eacute" and "eacute" are separate keys, and
                // "EURO" is left as text.
                NOMMEES[corps] ?: m.value
            }
        }
    }
}
