package fr.talraria.aceradios.coeur

import java.io.ByteArrayOutputStream

/**
 * Encodage URL percent-encoding, codé à la main.
 * Deux compositions : [formulaire] (application/x-www-form-urlencoded : ' '→'+')
 * et [segment] (percent-encoding RFC 3986 : ' '→'%20').
 */
object EncodageUrl {
    // A–Z a–z 0–9 - . _ ~ non réservés, le reste percent-encodé, UTF-8. Le formulaire
    // ne change qu'une chose : l'espace devient '+'.
    private fun encoder(texte: String, formulaire: Boolean): String {
        val sortie = StringBuilder()
        for (b in texte.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed: without the mask, 0xC3 would be -61 and `shr 4` would index
            // outside the hex table.
            val valeur = b.toInt() and 0xFF
            when {
                sur(valeur) -> sortie.append(valeur.toChar())
                // Only reached for bytes outside the unreserved set, so in segment mode a space
                // falls through to "%20".
                formulaire && valeur == 0x20 -> sortie.append('+')
                else -> sortie.append('%')
                    .append("0123456789ABCDEF"[valeur shr 4])
                    .append("0123456789ABCDEF"[b.toInt() and 0x0F])
            }
        }
        return sortie.toString()
    }

    /**
     * ASCII unreserved set only: any byte ≥ 0x80 is always percent-encoded.
     */
    private fun sur(valeur: Int): Boolean =
        valeur in 0x61..0x7A || valeur in 0x41..0x5A || valeur in 0x30..0x39 ||
            valeur == 0x5F || valeur == 0x2E || valeur == 0x2D || valeur == 0x7E

    // RFC 3986 : les 66 caractères non réservés survivent, tout le reste (y compris
    // l'espace) est percent-encodé. L'octet est borné puis encodé explicitement : pas de
    // String(ByteArray) ni de byte→Char qui déformeraient les octets ≥ 0x80 (UTF-8 intact).
    fun segment(texte: String): String = encoder(texte, formulaire = false)

    /**
     * Valeur de champ de formulaire (application/x-www-form-urlencoded) : l'espace devient '+',
     * comme une requête HTML.
     */
    fun formulaire(texte: String): String = encoder(texte, formulaire = true)

    /**
     * Décode le percent-encoding (UTF-8). Le '+' est laissé tel quel.
     * Tolérant : un '%' mal formé est gardé tel quel.
     */
    fun decoder(texte: String): String {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < texte.length) {
            val c = texte[i]
            // Both hex digits must exist and be valid. Otherwise "%G1" or a trailing "%" is copied
            // literally.
            if (c == '%' && i + 2 < texte.length && texte[i + 1].isHexa() && texte[i + 2].isHexa()) {
                out.write(texte.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                // Literal characters are re-encoded by code point, so surrogate pairs stay whole.
                // They are mixed with decoded bytes and then decoded once, so "%C3%A9" becomes
                // "é".
                out.write(String(Character.toChars(texte.codePointAt(i))).toByteArray(Charsets.UTF_8))
                i += Character.charCount(texte.codePointAt(i))
            }
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun Char.isHexa(): Boolean = this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F'
}
