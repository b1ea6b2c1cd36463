/*
 * Reduces artist and title strings to a normal form so that two spellings of one track compare
 * equal. A track matches when the titles agree and the artists overlap.
 */
package fr.talraria.aceradios.coeur

import java.text.Normalizer

/**
 * Un même morceau écrit autrement : artistes séparés (feat., &, virgules…), titres sans
 * mention entre parenthèses ni invité, le tout sans accents, casse ni ponctuation.
 */
object Correspondance {
    private val MARQUES = Regex("\\p{M}+")
    private val NON_ALNUM = Regex("[^a-z0-9]+")
    /**
     * For example, Daft Punk feat. Pharrell, Nile splits into daft punk, pharrell and nile.
     */
    private val SEPARATEURS =
        Regex("\\s*[,;&]\\s*|\\s+(?:feat\\.?|ft\\.?|featuring|avec|with|vs\\.?|x|et|and)\\s+")
    private val MENTIONS = Regex("\\s*[(\\[][^)\\]]*[)\\]]")
    private val INVITE = Regex("\\s+(?:feat\\.?|ft\\.?|featuring)\\s.*$")

    /**
     * Callers lowercase first, since NON_ALNUM turns every other character, capitals included,
     * into spaces; é becomes e once NFD splits off the accent.
     */
    private fun plat(s: String): String =
        NON_ALNUM.replace(MARQUES.replace(Normalizer.normalize(s, Normalizer.Form.NFD), ""), " ").trim()

    /** Les artistes nommés dans [s], normalisés, sans doublon. */
    fun artistes(s: String): List<String> =
        SEPARATEURS.split(s.lowercase()).map(::plat).filter { it.isNotEmpty() }.distinct()

    /** Le titre normalisé, sans mentions entre parenthèses ou crochets ni invité. */
    fun titre(s: String): String = plat(INVITE.replace(MENTIONS.replace(s.lowercase(), ""), ""))

    /** Vrai si les titres normalisés sont égaux et qu'un artiste au moins est commun. */
    fun correspond(artisteA: String, titreA: String, artisteB: String, titreB: String): Boolean {
        // For example, Get Lucky (Radio Edit) feat. X reduces to get lucky, while a title that
        // reduces to empty never matches.
        val t = titre(titreA)
        if (t.isEmpty() || t != titre(titreB)) return false
        val b = artistes(artisteB)
        return artistes(artisteA).any { it in b }
    }
}
