package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Les descriptions d'épisodes gardées en copie, avec le nom de l'émission et les
 * épisodes notés « sans ».
 */
data class CopieDescriptions(
    val emission: String? = null,
    val episodes: List<TexteEpisode> = emptyList(),
    /** Les clés d'épisodes notés « sans », les plus récentes gardées. */
    val sans: List<String> = emptyList(),
) {
    /** Le HTML de l'épisode, ou `null`. */
    fun episode(cle: String): String? = episodes.firstOrNull { it.cle == cle }?.html

    /** Vrai si l'épisode est noté « sans ». */
    fun estSans(cle: String): Boolean = cle in sans

    /**
     * A key already present returns this unchanged and is not moved to the end, so it keeps its
     * place for eviction past MAX_SANS.
     */
    fun avecSans(cle: String): CopieDescriptions = when {
        estSans(cle) -> this
        else -> copy(sans = (sans + cle).takeLast(MAX_SANS))
    }

    /**
     * Ajoute l'épisode seulement s'il n'y est pas déjà.
     */
    fun avecAnnexe(cle: String, html: String, luLe: Long): CopieDescriptions =
        if (episodes.any { it.cle == cle }) this else avecEpisode(cle, html, luLe)

    /** Remplace l'épisode et ne garde que les plus récents. */
    fun avecEpisode(cle: String, html: String, maintenant: Long): CopieDescriptions {
        // Dropping the old entry first keeps keys unique. After the descending sort on luLe, take
        // keeps the 30 most recently read, so a new entry with an older maintenant can itself be
        // dropped.
        val episodes = (episodes.filterNot { it.cle == cle } + TexteEpisode(cle, html, maintenant))
            .sortedByDescending { it.luLe }
            .take(MAX_EPISODES)
        return copy(episodes = episodes)
    }

    data class TexteEpisode(
        val cle: String,
        val html: String,
        val luLe: Long,
    )

    companion object {
        /** Clé JSON du nom de l'émission. */
        const val CLE_EMISSION = "emission"

        /** Nombre d'épisodes gardés au plus. */
        const val MAX_EPISODES = 30

        /** Nombre de clés « sans » gardées au plus. */
        const val MAX_SANS = 200

        /**
         * Format 1. The emission and "sans" fields are left out when null or empty, while
         * "episodes" is always written, even as an empty array.
         */
        fun ecrire(c: CopieDescriptions): String = buildJsonObject {
            put("format", 1)
            if (c.emission != null) put(CLE_EMISSION, c.emission)
            if (c.sans.isNotEmpty()) putJsonArray("sans") { c.sans.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("episodes") {
                c.episodes.forEach { ep ->
                    add(buildJsonObject {
                        put("cle", ep.cle)
                        put("html", ep.html)
                        put("lu_le", ep.luLe)
                    })
                }
            }
        }.toString()

        fun lire(texte: String?): CopieDescriptions {
            if (texte == null) return CopieDescriptions()
            // Pas un objet JSON : descriptions vides.
            val r = objet(analyser(texte)) ?: return CopieDescriptions()
            return CopieDescriptions(
                emission = r.texte(CLE_EMISSION),
                sans = liste(r["sans"]).orEmpty().mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content },
                episodes = liste(r["episodes"]).orEmpty().mapNotNull { el ->
                    val o = objet(el) ?: return@mapNotNull null
                    // Entries without a cle or html string are skipped instead of failing the
                    // whole read.
                    val cle = o.texte("cle") ?: return@mapNotNull null
                    val html = o.texte("html") ?: return@mapNotNull null
                    // A missing lu_le becomes 0, so that episode sorts as oldest and is evicted
                    // first.
                    TexteEpisode(cle, html, o.entier("lu_le") ?: 0)
                },
            )
        }
    }
}
