package fr.talraria.aceradios.coeur

import java.time.Instant

/**
 * Parsing pur de l'endpoint radiofg `/api/TitleDiffusions`.
 */
object TitleDiffusionsFg {

    /** URL avec `size` (5 par défaut) et `date` arrondie à la minute. */
    fun url(idMds: String, maintenantMs: Long, taille: Int = 5): String =
        "https://www.radiofg.com/api/TitleDiffusions?size=$taille&radioStreamId=$idMds" +
            "&date=${maintenantMs / 60_000L * 60_000L}"

    /** Titres lus (`timestamp` ISO-8601), triés du plus récent au plus ancien. */
    fun lire(texte: String, nomStation: String): List<Titre> {
        // An unparsable or non-list payload yields an empty list instead of failing.
        val items = liste(analyser(texte))?.mapNotNull { item ->
            val obj = item.objet()
            val sonnerie = obj?.get("title").objet()
            // A missing or unparsable timestamp leaves debut null rather than dropping the item.
            val debut = texte(obj, "timestamp")?.let { runCatching { Instant.parse(it).epochSecond }.getOrNull() }
            Nettoyage.titre(
                artiste = texte(sonnerie, "artist"),
                titre = texte(sonnerie, "title"),
                nomStation = nomStation,
                debut = debut,
                pochette = texte(sonnerie, "coverUrl")
            )
        } ?: emptyList()
        // Titles without debut count as 0 and therefore sort last.
        return items.sortedByDescending { it.debut ?: 0L }
    }
}
