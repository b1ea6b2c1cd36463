package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.analyser
import fr.talraria.aceradios.coeur.entier
import fr.talraria.aceradios.coeur.liste
import fr.talraria.aceradios.coeur.objet
import fr.talraria.aceradios.coeur.texte
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Episodes set aside by the listener, to listen to them later.
 */
object ReportsEpisodes {
    /**
     * Applied when adding, where the oldest entries are dropped, and when reading.
     */
    const val MAX = 50

    /** Persistence format version. */
    const val FORMAT = 1

    /**
     * Updated list: [e] is added at the end, replacing any entry for the same episode,
     * and only the last [MAX] entries are kept.
     */
    fun reporter(
        liste: List<EpisodeReporte>,
        e: EpisodeReporte,
    ): List<EpisodeReporte> =
        (liste.filterNot { it.emission == e.emission && it.estCet(e.episode, e.cle) } + e)
            .takeLast(MAX)

    /**
     * List without the entries for this episode.
     */
    fun retirer(
        liste: List<EpisodeReporte>,
        emission: String,
        episode: String,
        cle: String? = null,
    ): List<EpisodeReporte> =
        liste.filterNot { it.emission == emission && it.estCet(episode, cle) }

    /**
     * Is this episode already among the deferred ones?
     */
    fun contient(
        liste: List<EpisodeReporte>,
        emission: String,
        episode: String,
        cle: String? = null,
    ) = liste.any { it.emission == emission && it.estCet(episode, cle) }

    /**
     * List with [e] put back at [index] (clamped to the list bounds), unless it is
     * already there.
     */
    fun remettre(
        liste: List<EpisodeReporte>,
        e: EpisodeReporte,
        index: Int,
    ): List<EpisodeReporte> {
        // Putting back an episode already present returns the list unchanged, so no duplicate is
        // added.
        if (contient(liste, e.emission, e.episode, e.cle)) return liste
        // The index is clamped: -3 inserts at the start, and 9 on a two-entry list appends.
        return liste.toMutableList().apply { add(index.coerceIn(0, size), e) }
    }

    fun ecrire(liste: List<EpisodeReporte>): String =
        buildJsonObject {
            put("format", FORMAT)
            put("reportes", buildJsonArray {
                for (e in liste) add(buildJsonObject {
                    put("emission", e.emission)
                    put("episode", e.episode)
                    put("cle", e.cle)
                    put("titre", e.titre)
                    put("nom_emission", e.nomEmission)
                    // Null optional fields are left out instead of written as JSON null, and lire
                    // reads a missing key back as null.
                    e.image?.let { put("image", it) }
                    e.date?.let { put("date", it) }
                    put("url", e.url)
                    e.dureeS?.let { put("duree_s", it) }
                    put("position_ms", e.positionMs)
                    put("reporte_le", e.reporteLe)
                })
            })
        }.toString()

    /**
     * Returns the deferred episodes; an empty list if there is no text or no list in it.
     * Entries without a show or an episode are skipped.
     */
    fun lire(texte: String?): List<EpisodeReporte> {
        if (texte == null) return emptyList()
        val racine = texte.analyser().objet()
        // A text that is not an object, or has no "reportes" list, gives an empty list.
        val entrees = racine?.get("reportes").liste() ?: emptyList()
        return entrees.mapNotNull { entree ->
            val obj = entree.objet() ?: return@mapNotNull null
            EpisodeReporte(
                emission = obj.texte("emission")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                episode = obj.texte("episode")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                cle = obj.texte("cle").orEmpty(),
                titre = obj.texte("titre").orEmpty(),
                nomEmission = obj.texte("nom_emission").orEmpty(),
                image = obj.texte("image"),
                date = obj.entier("date"),
                url = obj.texte("url").orEmpty(),
                dureeS = obj.entier("duree_s"),
                positionMs = obj.entier("position_ms") ?: 0,
                reporteLe = obj.entier("reporte_le") ?: 0,
            )
        }.take(MAX)
    }
}
