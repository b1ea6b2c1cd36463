/*
 * Fetches third-party https URLs through a 30-day HTTP cache, sending MusicBrainz addresses to
 * their own client and all others to an injectable fetcher; any other scheme returns RESEAU_ABSENT
 * without a request.
 */
package fr.talraria.aceradios.reseau

import fr.talraria.aceradios.coeur.ReponseTiers

class ClientTiers(
    private val cache: CacheHttp,
    private val musicBrainz: ClientMusicBrainz,
    private val autre: suspend (String, String) -> Reponse =
        { url, ua -> Http.get(url, ua = ua) },
) {
    suspend fun get(url: String): ReponseTiers {
        if (!url.startsWith("https://")) return ReponseTiers.RESEAU_ABSENT
        val r = cache.get(
            url = url,
            dureeS = DUREE_S,
            acceptableHits = setOf(404),
        ) { ua ->
            if (url.startsWith(MUSICBRAINZ)) musicBrainz.get(url) else autre(url, ua)
        }
        return ReponseTiers(r.code, r.corps)
    }

    companion object {
        /**
         * 30 days in seconds: 30 × 24 × 3600 = 2,592,000.
         */
        const val DUREE_S = 30L * 24 * 3600
        private const val MUSICBRAINZ = "https://musicbrainz.org/"
    }
}
