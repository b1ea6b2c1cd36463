package fr.talraria.aceradios.coeur

import kotlin.text.Regex

/**
 * Les jaquettes refusées, identifiées par URL exacte et, pour une URL `coverartarchive.org`, par release /
 * release-group MusicBrainz extraits de l'URL. Une même décision exclut ainsi la jaquette quelle que soit la
 * variante d'URL. Les matchs par release / release-group sont bornés à la même [cle].
 */
object ExclusionsPochettes {
    private val MBID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /** (mbidRelease, mbidReleaseGroup) extraits d'une URL `coverartarchive.org/{release|release-group}/{mbid}/…`. */
    fun mbids(url: String?): Pair<String?, String?> {
        // Only URLs containing this text yield MBIDs; any other URL can be excluded only by exact
        // match.
        if (url == null || !url.contains("coverartarchive.org")) return Pair(null, null)
        val m = MBID.pattern
        // MBIDs must be lowercase hex; an uppercase MBID is not extracted. "release/" never
        // matches inside "release-group/", so each id comes from its own segment.
        val rg = Regex("release-group/($m)").find(url)?.groupValues?.get(1)
        val rel = Regex("release/($m)").find(url)?.groupValues?.get(1)
        return Pair(rel, rg)
    }

    /** Le candidat [url] (clé [cle]) est-il exclu, par URL exacte ou par release / release-group partagé ? */
    fun exclue(cle: String, url: String?, liste: List<ExclusionPochette>): Boolean {
        if (url == null) return false
        val (rel, rg) = mbids(url)
        return liste.any {
            // The non-null checks stop a candidate with no MBID from matching every stored
            // exclusion whose MBID is also null.
            it.cle == cle && (it.url == url ||
                    (rel != null && it.mbidRelease == rel) ||
                    (rg != null && it.mbidReleaseGroup == rg))
        }
    }

    /** Construit l'exclusion correspondant à [url] (URL + MBID figés pour un match robuste). */
    fun exclusion(
        cle: String,
        url: String?,
        motif: MotifPochette,
        le: Long,
        artiste: String = "",
        titre: String = "",
    ): ExclusionPochette {
        val (rel, rg) = mbids(url)
        // MBIDs are computed here and stored, so later matches do not depend on the URL's form.
        return ExclusionPochette(cle, artiste, titre, url, rel, rg, motif.code, le)
    }

    /** Références de l'exclusion (URL + MBID déduits, sans doublon, non nulles). */
    fun references(e: ExclusionPochette): List<String> =
        listOfNotNull(e.url, e.mbidRelease, e.mbidReleaseGroup).distinct()
}
