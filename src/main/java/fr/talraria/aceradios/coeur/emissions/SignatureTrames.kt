/*
 * Reads a version-1 frame signature out of a JSON object. The byte fields are decoded by a custom
 * base64 reader, split into big-endian u32 identifiers, and the anchors are parsed as varint
 * position deltas, each followed by a u32. `lire` returns null as soon as any field is missing or
 * malformed, or a bound check fails.
 */
package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.JsonObject
import java.io.ByteArrayOutputStream

/**
 * Signature des trames d'un flux, format version 1.
 */
class SignatureTrames(
    /** Nombre de bits : 1 à 24. */
    val bits: Int,
    val total: Int,
    /** Couples (position cumulée, identifiant u32 de la trame). */
    val ancres: List<Pair<Int, Long>>,
    /** Identifiants des douze premières trames (`u32`). */
    val tete: List<Long>,
    /** Identifiants des douze dernières trames. */
    val queue: List<Long>,
) {
    companion object {
        fun lire(o: JsonObject?): SignatureTrames? {
            if (o == null || entier(o, "v") != 1L) return null
            val bits = entier(o, "bits")?.toInt() ?: return null
            val total = entier(o, "n")?.toInt() ?: return null
            val ancres = ancres(base64(texte(o, "ancres")) ?: return null) ?: return null
            val tete = identifiants(base64(texte(o, "tete")) ?: return null)
            val queue = identifiants(base64(texte(o, "queue")) ?: return null)
            // These checks run after decoding. Head and tail must each be exactly 12 identifiers,
            // which is 48 bytes, and a total below 24 is rejected.
            if (bits !in 1..24 || tete.size != 12 || queue.size != 12 || total < 24) return null
            return SignatureTrames(bits, total, ancres, tete, queue)
        }

        /**
         * Trailing bytes that do not fill a whole u32 are dropped.
         */
        private fun identifiants(b: ByteArray): List<Long> =
            List(b.size / 4) { u32(b, it * 4) }

        /**
         * The values are big-endian. Masking with 255 undoes sign extension, so the byte -1
         * contributes 255.
         */
        private fun u32(b: ByteArray, i: Int): Long =
            ((b[i].toLong() and 255) shl 24) or ((b[i + 1].toLong() and 255) shl 16) or
                ((b[i + 2].toLong() and 255) shl 8) or (b[i + 3].toLong() and 255)

        /**
         * Varint base-128 (little-endian, 7 bits par octet) puis identité exacte encodée en u32.
         */
        private fun ancres(b: ByteArray): List<Pair<Int, Long>>? {
            val out = ArrayList<Pair<Int, Long>>()
            var i = 0
            // `abs` adds up the decoded deltas, so each stored position is cumulative. For
            // example, 0x05 then 0x83 0x01 give the positions 5 and 5+131=136.
            var abs = 0L
            while (i < b.size) {
                var v = 0L
                var s = 0
                do {
                    // `s` goes 0, 7, …, 35, so one varint reads at most six bytes; a seventh
                    // continuation, or input that ends mid-varint, rejects everything.
                    if (i >= b.size || s > 35) return null
                    val c = b[i++].toInt() and 255
                    v = v or ((c and 127).toLong() shl s)
                    s += 7
                } while (c and 128 != 0)
                // Each varint must be followed by a full 4-byte identifier.
                if (i + 4 > b.size) return null
                abs += v
                out.add(abs.toInt() to u32(b, i))
                i += 4
            }
            return out
        }

        /** Base64 standard ou URL ; les '=' sont ignorés, tout autre caractère inconnu donne null. */
        internal fun base64(t: String?): ByteArray? {
            t ?: return null
            val out = ByteArrayOutputStream()
            var buf = 0
            var n = 0
            for (ch in t) {
                val v = when (ch) {
                    in 'A'..'Z' -> ch - 'A'
                    in 'a'..'z' -> ch - 'a' + 26
                    in '0'..'9' -> ch - '0' + 52
                    '+', '-' -> 62
                    '/', '_' -> 63
                    '=' -> continue
                    else -> return null
                }
                // Six bits are added at a time, and a byte is written once eight are available.
                // For example, "TQ" gives 19<<6|16=1232, writes 1232>>4 = 77, and drops the 4 bits
                // left over.
                buf = buf shl 6 or v
                n += 6
                if (n >= 8) {
                    n -= 8
                    out.write(buf shr n and 255)
                }
            }
            return out.toByteArray()
        }
    }
}
