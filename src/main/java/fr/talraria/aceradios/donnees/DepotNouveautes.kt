package fr.talraria.aceradios.donnees

import android.content.Context
import android.content.SharedPreferences
import fr.talraria.aceradios.coeur.ChangementsCatalogue
import fr.talraria.aceradios.coeur.NouveautesCatalogue
import fr.talraria.aceradios.reseau.ClientSite
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DepotNouveautes(
    context: Context,
    private val reglages: Reglages,
    private val site: ClientSite,
) {
    private val preferences: SharedPreferences = context.getSharedPreferences("nouveautes", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val serFav = MapSerializer(
        String.serializer(),
        Long.serializer(),
    )
    private val _changements = MutableStateFlow<ChangementsCatalogue?>(
        runCatching {
            // A missing or unreadable cache decodes to null rather than throwing.
            json.decodeFromString(ChangementsCatalogue.serializer(), preferences.getString("cache", "").orEmpty())
        }.getOrNull(),
    )
    val changements: StateFlow<ChangementsCatalogue?> = _changements.asStateFlow()

    /** Horodatage Unix des nouveautés que l'auditeur est censé avoir déjà vues. */
    private val _vuLe = MutableStateFlow(preferences.getLong("vu_le", 0L))
    val vuLe: StateFlow<Long> = _vuLe.asStateFlow()

    /**
     * Radios favorites disparues du catalogue, par id, horodatées en secondes
     * Unix et persistées dans les préférences.
     */
    private val _favorisDisparus = MutableStateFlow(
        NouveautesCatalogue.garder(
            runCatching {
                json.decodeFromString(serFav, preferences.getString("favoris_disparus", "").orEmpty())
            }.getOrDefault(emptyMap()),
            System.currentTimeMillis() / 1000,
        ),
    )
    val favorisDisparus: StateFlow<Map<String, Long>> = _favorisDisparus.asStateFlow()

    /** Délai minimal entre deux lectures du flux, en millisecondes. */
    var relireMs: () -> Long = { 21_600_000L }

    /** Mémorise l'instant où un id ne répond plus. */
    fun noterFavoriDisparu(id: String) {
        val maintenant = System.currentTimeMillis() / 1000
        val fusion = NouveautesCatalogue.garder(
            _favorisDisparus.value + (id to maintenant),
            System.currentTimeMillis() / 1000,
        )
        _favorisDisparus.value = fusion
        preferences.edit().putString("favoris_disparus", json.encodeToString(serFav, fusion)).apply()
    }

    /** Oublie les favoris disparus dont l'id figure parmi les alias connus. */
    fun migrerAlias(alias: Map<String, String>) {
        // This avoids a preferences write when no stored id is an alias.
        if (_favorisDisparus.value.keys.none(alias::containsKey)) return

        val migrees = _favorisDisparus.value.filterKeys { !alias.containsKey(it) }
        _favorisDisparus.value = migrees
        preferences.edit().putString("favoris_disparus", json.encodeToString(serFav, migrees)).apply()
    }

    /** Marque comme vus tous les changements connus. */
    fun marquerVu() {
        // Fin du lot connu, sinon l'instant présent.
        val jusqua = _changements.value?.jusqua ?: (System.currentTimeMillis() / 1000)
        _vuLe.value = jusqua
        preferences.edit().putLong("vu_le", jusqua).apply()
    }

    // Une seule lecture à la fois.
    private val verrou = Mutex()

    /**
     * Lit le flux au plus une fois par période, sauf si [force]. Une 304
     * conserve le lot local et repousse simplement la prochaine lecture.
     */
    suspend fun actualiser(force: Boolean = false) {
        verrou.withLock {
            val maintenant = System.currentTimeMillis()
            // lu is stored in milliseconds, unlike the other timestamps. The default 21_600_000 ms
            // is six hours. A missing cache always triggers a read.
            if (!force && _changements.value != null &&
                maintenant - preferences.getLong("lu", 0) < relireMs()
            ) return

            val limites = ClientSite.limites
            if (limites.enPause("/api/v1/catalogue-changements.php")) return
            val url = NouveautesCatalogue.url(reglages.base.value, maintenant / 1000)

            val reponse = runCatching {
                // The ETag is sent only when a cached lot exists, because a 304 without one would
                // leave nothing to show.
                val etag = preferences.getString("etag", null).takeIf { _changements.value != null }
                site.get(url, etag)
            }.getOrNull() ?: return@withLock
            // The response is recorded before the status is checked, so 304s and errors count
            // toward the pause too.
            limites.noter("/api/v1/catalogue-changements.php", reponse.code, reponse.retryAfter, 600L)
            if (reponse.code == 304) {
                // Only lu moves here. The cache and ETag stay as they were.
                preferences.edit().putLong("lu", maintenant).apply()
                return
            }
            if (!reponse.ok) return
            val lu = NouveautesCatalogue.lire(reponse.corps) ?: return
            _changements.value = lu
            // Premier lancement : le « dernier passage vu » est initialisé à J-7 pour
            // qu'on voie une semaine de changements, et non tout le catalogue déjà présent.
            if (!preferences.contains("vu_le")) {
                // The timestamps are in seconds, so with jusqua = 1_000_000 this sets vu_le to
                // 1_000_000 - 604_800 = 395_200, one week earlier.
                _vuLe.value = lu.jusqua - 7L * 86_400L
                preferences.edit().putLong("vu_le", _vuLe.value).apply()
            }
            // A single edit keeps cache, etag and lu consistent with each other.
            preferences.edit()
                .putString("cache", json.encodeToString(ChangementsCatalogue.serializer(), lu))
                .putString("etag", reponse.etag)
                .putLong("lu", maintenant)
                .apply()
        }
    }
}
