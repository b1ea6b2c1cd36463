package fr.talraria.aceradios.reseau

import fr.talraria.aceradios.coeur.ApiTitres
import fr.talraria.aceradios.coeur.LectureApi
import fr.talraria.aceradios.coeur.Livemeta
import fr.talraria.aceradios.coeur.M6LastTracks
import fr.talraria.aceradios.coeur.OnAirScoop
import fr.talraria.aceradios.coeur.OnairNrj
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.TitleDiffusionsFg
import fr.talraria.aceradios.coeur.TitrageLagardere
import java.util.concurrent.ConcurrentHashMap

/**
 * Client « haut niveau » des API titres : construit l'URL selon l'adaptateur (`coeur/...`), la lit
 * via la couche réseau [Http] puis décode la réponse avec l'adaptateur correspondant.
 *
 * **Cache partagé court** (2 min, par URL) : seules les réponses en succès y sont gardées.
 */
object ClientApiRadios {
    /**
     * Maps URL to (read time in ms, response).
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, Reponse>>()

    /**
     * Résultat attaché à la [Reponse] renvoyée :
     * - succès → [LectureApi] décodée du corps ;
     * - échec 429/503 → [LectureApi] vide dont le délai reprend le Retry-After (300 s par défaut),
     *   borné entre 60 et 1800 s ;
     * - autre échec → null.
     */
    suspend fun lire(s: Station, api: ApiTitres): Pair<LectureApi?, Reponse> {
        val url = when (api) {
            is ApiTitres.RadioFrance -> Livemeta.url(api.rfId)
            is ApiTitres.M6 -> M6LastTracks.url(api.site, api.id)
            is ApiTitres.Lagardere -> TitrageLagardere.url(api.site, api.idplayer)
            is ApiTitres.Nrj -> OnairNrj.url(api.site)
            is ApiTitres.RadioFg -> TitleDiffusionsFg.url(api.idMds, System.currentTimeMillis())
            is ApiTitres.RadioScoop -> OnAirScoop.url(api.scoopId)
        }
        // L'heure de lecture est prise avant l'appel : elle date l'entrée de cache et sert de
        // référence au décodage.
        val now = System.currentTimeMillis()
        // A hit must be under 120 000 ms old. Failures are never stored, so the next call fetches
        // again. Two concurrent misses both fetch, and the last one wins.
        val r = cache[url]?.takeIf { now - it.first < 120_000L }?.second ?: Http.get(url).also {
            if (it.ok) cache[url] = now to it
        }

        val lLecture = if (!r.ok) {
            // Examples: Retry-After 10 gives 60, absent gives 300, and 3600 gives 1800. Other
            // failures return null and no delay.
            if (r.code == 429 || r.code == 503) {
                LectureApi(
                    enCours = null, historique = emptyList(),
                    attente = (r.retryAfter ?: 300L).coerceIn(60L, 1800L),
                )
            } else {
                null
            }
        } else {
            // Decoders take the reference time in seconds. On a cache hit it is this call's time,
            // not the original fetch time.
            val recv = now / 1000
            when (api) {
                is ApiTitres.RadioFrance -> Livemeta.lire(r.corps, s.nom, recv)
                is ApiTitres.M6 -> M6LastTracks.lire(r.corps, s.nom, recv)
                is ApiTitres.Lagardere -> TitrageLagardere.lire(r.corps, s.nom, recv)
                is ApiTitres.Nrj -> OnairNrj.lire(r.corps, api.idRadio, s.nom, recv)
                is ApiTitres.RadioScoop -> OnAirScoop.lire(r.corps, s.nom, recv)
                is ApiTitres.RadioFg -> {
                    val diffs = TitleDiffusionsFg.lire(r.corps, s.nom)
                    // Every successful FG read sets a fixed delay of 300.
                    LectureApi(
                        // Le premier titre n'est retenu comme titre en cours que s'il a débuté il y a moins de 10 min.
                        enCours = diffs.firstOrNull()?.takeIf { (it.debut ?: 0) > recv - 600 },
                        historique = diffs.drop(1),
                        attente = 300,
                    )
                }
            }
        }
        // The raw response is returned too, whether cached or freshly fetched.
        return lLecture to r
    }
}
