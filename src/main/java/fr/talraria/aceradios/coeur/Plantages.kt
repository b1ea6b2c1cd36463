/*
 * Builds the plain-text record of a crash used in the log and in the verification report. The
 * record is a header of date, version, device and kind of crash, a blank line, then the stack
 * trace cut to PILE_MAX characters.
 */
package fr.talraria.aceradios.coeur

import java.time.Instant

/** Mise en forme d'un plantage pour le journal et le rapport de vérification. */
object Plantages {

    /** Taille maximale (caractères) d'une pile gardée. */
    const val PILE_MAX = 16_000

    /** Le texte d'un plantage : date (UTC), version, appareil, nature, puis la pile. */
    fun formater(leMs: Long, version: String, appareil: String, nature: String, pile: String): String =
        buildString {
            // Instant.toString prints ISO-8601 in UTC; for example, 0 gives 1970-01-01T00:00:00Z.
            appendLine("Date : ${Instant.ofEpochMilli(leMs)}")
            appendLine("Version : $version")
            appendLine("Appareil : $appareil")
            appendLine("Nature : $nature")
            appendLine()
            append(pile)
        }

    /** La pile de [e], causes comprises, bornée à [PILE_MAX] caractères. */
    fun pile(e: Throwable): String = e.stackTraceToString().take(PILE_MAX)
}
