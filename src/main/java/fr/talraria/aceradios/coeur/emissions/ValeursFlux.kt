package fr.talraria.aceradios.coeur.emissions

import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Valeurs des balises de flux lues en texte : durée et date.
 */
object ValeursFlux {
    private val MOIS = listOf("jan", "feb", "mar", "apr", "may", "jun",
        "jul", "aug", "sep", "oct", "nov", "dec")

    // Zones nommées du RFC 822 (décalage en heures) — tout nom hors table : UTC.
    private val ZONES = mapOf(
        "UT" to 0, "UTC" to 0, "GMT" to 0, "Z" to 0,
        "EST" to -5, "EDT" to -4, "CST" to -6, "CDT" to -5,
        "MST" to -7, "MDT" to -6, "PST" to -8, "PDT" to -7,
        "CET" to 1, "CEST" to 2)

    private val RFC822 = Regex(
        """(\d{1,2})\s+([A-Za-z]{3})[A-Za-z]*\s+(\d{2,4})\s+(\d{1,2}):(\d{2})(?::(\d{2}))?\s*([+-]\d{2}:?\d{2}|[A-Za-z]{1,4})?""")

    /**
     * Convertit une durée en secondes : secondes nues, "MM:SS" ou
     * "HH:MM:SS", arrondie à la seconde. Nul si illisible, négative ou nulle.
     */
    fun duree(texte: String?): Long? {
        val t = texte?.trim().orEmpty()
        if (t.isEmpty()) return null
        val parties = t.split(':')
        if (parties.size > 3) return null
        // A comma is read as the decimal point, so "2,5" gives 2.5 seconds; any unreadable part
        // makes the whole result null.
        val nombres = parties.map { it.trim().replace(',', '.').toDoubleOrNull() ?: return null }
        if (nombres.any { it < 0 || it.isNaN() || it.isInfinite() }) return null
        // Each part scales the running total by 60, so "1:02:03" gives (1*60+2)*60+3 = 3723 and
        // "90" stays 90.
        val secondes = nombres.fold(0.0) { acc, valeur -> acc * 60 + valeur }
        // Rounding comes before the zero check, so "0.4" rounds to 0 and returns null.
        return Math.round(secondes).takeIf { it > 0 }
    }

    /**
     * Date RSS en secondes Unix : RFC 2822/822 (« GMT », « UT » et « Z » en UT+0),
     * puis ISO-8601/RFC 3339 (avec ou sans heure). Nul si indéchiffrable.
     */
    fun date(texte: String?): Long? {
        val t = texte?.trim().orEmpty()
        if (t.isEmpty()) return null
        rfc822(t)?.let { return it }
        return iso(t)
    }

    private fun rfc822(t: String): Long? {
        // find rather than a full match, so a leading weekday such as "Tue, " is skipped.
        val m = RFC822.find(t) ?: return null
        val (jourTxt, moisTxt, anTxt, hh, mm, ss, zoneTxt) = m.destructured
        // Only the first three letters of the month are kept; the index is 0-based, hence the +1
        // below.
        val mois = MOIS.indexOf(moisTxt.lowercase()).takeIf { it >= 0 } ?: return null
        // A two-digit year below 70 falls in the 2000s, otherwise the 1900s: "05" gives 2005, "99"
        // gives 1999.
        val an = anTxt.toInt().let { if (anTxt.length == 2) it + if (it < 70) 2000 else 1900 else it }
        val decalageSecondes = decalage(zoneTxt) ?: return null
        return try {
            // Missing seconds count as 0; an impossible day such as 31 February throws and yields
            // null.
            LocalDateTime.of(an, mois + 1, jourTxt.toInt(), hh.toInt(), mm.toInt(), ss.ifEmpty { "0" }.toInt())
                .toEpochSecond(ZoneOffset.ofTotalSeconds(decalageSecondes))
        } catch (e: DateTimeException) {
            null
        }
    }

    /** Décalage de zone du RFC 822, en secondes : vide → 0, « ±HHMM » ou « ±HH:MM »,
     *  nom de zone de la table, nom inconnu → UTC. Nul si indéchiffrable. */
    private fun decalage(z: String): Int? = when {
        z.isEmpty() -> 0
        z[0] == '+' || z[0] == '-' -> {
            val nombres = z.substring(1).replace(":", "")
            val heures = nombres.take(2).toIntOrNull()
            if (heures == null) null
            else {
                // Minutes may be absent: "+05" gives 18000, while "+0530" gives 5*3600+30*60 =
                // 19800.
                val minutes = nombres.drop(2).toIntOrNull() ?: 0
                val signe = if (z[0] == '-') -1 else 1
                signe * (heures * 3600 + minutes * 60)
            }
        }
        else -> (ZONES[z.uppercase()] ?: 0) * 3600
    }

    /**
     * Tried in order: with offset, then without offset as UTC, then the first ten characters as a
     * date at midnight UTC.
     */
    private fun iso(t: String): Long? = runCatching { OffsetDateTime.parse(t).toEpochSecond() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(t).toEpochSecond(ZoneOffset.UTC) }.getOrNull()
        ?: runCatching { LocalDate.parse(t.take(10)).atStartOfDay().toEpochSecond(ZoneOffset.UTC) }.getOrNull()
}
