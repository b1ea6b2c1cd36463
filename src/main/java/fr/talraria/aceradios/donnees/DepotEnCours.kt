/*
 * Fetches the current tracks for a list of radio ids from the site and publishes them, filtered,
 * as a map keyed by id. A mutex lets one call run at a time, so the cache and the published map
 * change together; the cache picks which ids are due and records each answer.
 */
package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.CacheEnCours
import fr.talraria.aceradios.coeur.EnCours
import fr.talraria.aceradios.coeur.EnCoursSite
import fr.talraria.aceradios.reseau.ClientSite
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Titres en cours des radios, demandés au site et filtrés pour l'affichage. */
class DepotEnCours(
    private val reglages: Reglages,
    private val site: ClientSite,
    private val technique: (String, String, String) -> Boolean = { _, _, _ -> false },
) {
    private val cache = CacheEnCours()
    private val verrou = Mutex()

    private val _titres = MutableStateFlow<Map<String, EnCoursSite>>(emptyMap())

    val titres: StateFlow<Map<String, EnCoursSite>> = _titres.asStateFlow()

    // Only ids the cache returns as due are requested; if none are, nothing is fetched or
    // republished.
    suspend fun demander(ids: List<String>) {
        verrou.withLock {
            val maintenant = System.currentTimeMillis()
            val aDemander = cache.aDemander(ids, maintenant)
            if (aDemander.isEmpty()) return

            for (p in EnCours.urls(reglages.base.value, aDemander)) {
                val r = site.lirePublic(p, revalider = true)
                // Code 0 ends the whole call before publishing, though batches already noted stay
                // in the cache.
                if (r.code == 0) return
                // The batch's ids are read back from the URL, e.g. "ids=a,b" gives a and b.
                val demandes = p.substringAfter("ids=").split(',')
                val t = System.currentTimeMillis()

                when {
                    r.ok -> cache.noter(demandes, EnCours.lire(r.corps), t)
                    // On 429, every id requested in this call waits for Retry-After seconds (60 by
                    // default), and the remaining batches are skipped.
                    r.code == 429 -> {
                        cache.patienter(
                            aDemander, t,
                            r.retryAfter ?: 60L,
                        )
                        break
                    }
                    else -> cache.noter(demandes, emptyMap(), t)
                }
            }
            // Un morceau dont le titre est technique n'est pas affiché.
            _titres.value = cache.tous().filterNot { (uuid, morceau) ->
                technique(uuid, morceau.artiste, morceau.titre)
            }
        }
    }
}
