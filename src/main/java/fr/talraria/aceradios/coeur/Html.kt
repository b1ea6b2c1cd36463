package fr.talraria.aceradios.coeur

/**
 * Décodage des entités HTML des titres (décimales, hexadécimales et nommées courantes), en une
 * seule passe : `&amp;eacute;` donne `&eacute;`, pas `é`. Un point de code invalide donne U+FFFD ;
 * une entité inconnue reste telle quelle.
 *
 * Pur et testable côté JVM.
 */
object Html {
    /**
     * At most 7 decimal or 6 hex digits keeps `toIntOrNull` in Int range: 9,999,999 and 0xFFFFFF
     * both fit. Values above 0x10FFFF are handled later.
     */
    private val ENTITE = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[A-Za-z][A-Za-z0-9]{1,31});")

    fun decoder(s: String): String {
        if ('&' !in s) return s
        // The replacement text is not scanned again, so `&amp;eacute;` stops at `&eacute;`.
        return ENTITE.replace(s) { m ->
            val corps = m.groupValues[1]
            when {
                // Hex must be tested before decimal, because both start with "#".
                corps.startsWith("#x") || corps.startsWith("#X") ->
                    corps.substring(2).toIntOrNull(16)?.let(::codePointToString)

                corps.startsWith("#") ->
                    corps.substring(1).toIntOrNull()?.let(::codePointToString)

                else -> NOMMEES[corps] ?: m.value
            } ?: m.value
        }
    }

    /**
     * Zero, values above 0x10FFFF and lone surrogates become U+FFFD. Values above 0x10FFFF would
     * make `Character.toChars` throw.
     */
    private fun codePointToString(c: Int): String =
        if (c == 0 || c > 0x10FFFF || c in 0xD800..0xDFFF) "\uFFFD"
        else String(Character.toChars(c))

    // Entités nommées fréquentes (ISO-8859-1 + caractères francophones). Une clé inconnue reste
    // telle quelle dans le résultat.
    private val NOMMEES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
        "eacute" to "é", "egrave" to "è", "ecirc" to "ê", "euml" to "ë", "agrave" to "à", "acirc" to "â",
        "auml" to "ä", "ccedil" to "ç", "icirc" to "î", "iuml" to "ï", "ocirc" to "ô", "ouml" to "ö",
        "ugrave" to "ù", "ucirc" to "û", "uuml" to "ü",
        "Eacute" to "É", "Egrave" to "È", "Ecirc" to "Ê", "Agrave" to "À", "Ccedil" to "Ç",
        "oelig" to "œ", "OElig" to "Œ", "aelig" to "æ",
        "rsquo" to "’", "lsquo" to "‘", "ldquo" to "“", "rdquo" to "”", "laquo" to "«", "raquo" to "»",
        "hellip" to "…", "ndash" to "–", "mdash" to "—",
        "ntilde" to "ñ", "aacute" to "á", "iacute" to "í", "oacute" to "ó", "uacute" to "ú",
        "copy" to "©", "reg" to "®", "trade" to "™", "deg" to "°", "euro" to "€",
    )
}
