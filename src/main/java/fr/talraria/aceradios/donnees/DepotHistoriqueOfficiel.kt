package fr.talraria.aceradios.donnees

import android.content.Context
import androidx.core.content.edit
import fr.talraria.aceradios.coeur.CleAudd
import fr.talraria.aceradios.coeur.HistoriqueOfficiel
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.reseau.ClientSite
import fr.talraria.aceradios.reseau.Http
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Lit l'historique officiel des stations qui en ont un et déclare au site les titres entendus,
 * avec le jeton du site, une file des envois persistée sur le disque et un débit limité.
 */
class DepotHistoriqueOfficiel(
    context: Context,
    private val site: ClientSite,
    private val appareil: Appareil,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val prefs = context.getSharedPreferences("historique-officiel", Context.MODE_PRIVATE)

    private val fichierEnvoyes = File(context.filesDir, "historique-officiel-envoyes.json")
    private val verrouEnvoi = Mutex()
    private val derniersEnvois = HashMap<String, Long>()

    // Dernier instant que le site dit avoir reçu, par station.
    private val recuJusqua = HashMap<String, Long>()

    private var envoiRefuse = false
    private var envoiPasAvant = 0L

    private val lectures =
        LecturesOfficielles(
            horloge,
            { id, a, t -> ecarte(id, a, t) },
            { url -> Http.getTiers(url, mapOf("Accept" to "application/json, text/html")) },
        )

    @Volatile
    var ecarte: (String, String, String) -> Boolean = { _, _, _ -> false }

    val etats: StateFlow<Map<String, EtatOfficiel>> = lectures.etats

    private val _partager = MutableStateFlow(prefs.getBoolean("partager", true))
    val partager: StateFlow<Boolean> = _partager.asStateFlow()

    fun refiltrer(id: String) {
        lectures.refiltrer(id)
    }

    fun changerPartage(v: Boolean) {
        prefs.edit { putBoolean("partager", v) }
        _partager.value = v
    }

    fun source(s: Station): HistoriqueOfficiel.Source? = HistoriqueOfficiel.sourceDe(s)

    /** Lire l'historique officiel de la station, si elle en a un ; null si elle n'a pas de source officielle. */
    suspend fun lire(
        s: Station,
        forcer: Boolean = false,
        intervalle: Long? = null,
    ): EtatOfficiel? {
        val src = source(s) ?: return null
        // Une source que l'appareil ne lit pas lui-même ne donne qu'un lien.
        if (!src.parAppareil) return EtatOfficiel(src, "lien").also { noter(s.id, it) }
        val fait = lectures.lire(s.id, src, forcer, intervalle, s.nom)
        val lues = fait.lues ?: return fait.etat
        // L'envoi au site ne fait jamais échouer la lecture.
        runCatching { envoyer(s.id, fait.etat.source.nom, lues) }
        return fait.etat
    }

    private fun noter(
        stationCle: String,
        etat: EtatOfficiel,
    ) {
        lectures.noter(stationCle, etat)
    }

    private suspend fun envoyes(maintenant: Long): MutableMap<String, Long> =
        withContext(Dispatchers.IO) {
            // A missing or unreadable file gives an empty map. Expired keys are dropped here and
            // disappear from disk at the next save.
            runCatching {
                val obj = Json.parseToJsonElement(fichierEnvoyes.readText()) as JsonObject
                obj.mapNotNull { (cle, v) ->
                    val envoyéÀ = (v as? JsonPrimitive)?.longOrNull ?: return@mapNotNull null
                    // Les envois de plus de deux jours sont oubliés.
                    if (maintenant - envoyéÀ < 172_800L) cle to envoyéÀ else null
                }.toMap().toMutableMap()
            }.getOrDefault(mutableMapOf())
        }

    /**
     * Déclare au site les entrées pas encore envoyées, une station à la fois sous le verrou ;
     * respecte le refus du site, le délai qu'il impose et l'intervalle minimal par station.
     */
    private suspend fun envoyer(
        stationCle: String,
        depuis: String,
        entrees: List<HistoriqueOfficiel.Entree>,
    ) {
        // The lock covers the whole read, post and write of the sent file, so concurrent stations
        // cannot overwrite each other's entries.
        verrouEnvoi.withLock {
            // All times here are in seconds, taken from horloge.
            val maintenant = horloge()
            if (envoiRefuse || maintenant < envoiPasAvant) return
            if (entrees.isEmpty() || !_partager.value) return
            if (maintenant - (derniersEnvois[stationCle] ?: 0L) < INTERVALLE_ENVOI_S) return
            if (site.jeton() == null) return
            val droits = appareil.infos.value?.droits.orEmpty()
            if (!CleAudd.peut(droits, "titres")) return
            val envoyés = envoyes(maintenant)
            val aEnvoyer = HistoriqueOfficiel.aEnvoyer(stationCle, entrees, envoyés.keys, recuJusqua[stationCle])
            if (aEnvoyer.isEmpty()) return
            // The station's send time is recorded before the post, so a failed or throttled post
            // still holds that station back for INTERVALLE_ENVOI_S.
            derniersEnvois[stationCle] = maintenant
            val reponse = site.post("/api/v1/titres.php", HistoriqueOfficiel.message(stationCle, depuis, aEnvoyer).toString())
            when {
                // With code 0 nothing is marked as sent, so the same entries are offered again on
                // a later call.
                reponse.code == 0 -> {}

                reponse.code == 429 || reponse.code >= 500 ->
                    envoiPasAvant = maintenant + (reponse.retryAfter ?: DELAI_DEFAUT_S).coerceIn(DELAI_MIN_S, DELAI_MAX_S)

                // A refusal stops all later sends, since nothing shown ever clears envoiRefuse.
                reponse.code == 401 || reponse.code == 403 -> envoiRefuse = true

                else -> {
                    if (reponse.ok) {
                        HistoriqueOfficiel.recuJusqua(reponse.corps)?.let { recuJusqua[stationCle] = it }
                    }
                    // Any other answer, even one that is not ok, marks the entries as sent so they
                    // are not declared twice.
                    aEnvoyer.forEach { envoyés[HistoriqueOfficiel.cleEnvoi(stationCle, it)] = maintenant }
                    withContext(Dispatchers.IO) {
                        runCatching {
                            // The file is written to a side file and renamed, so a crash mid-write
                            // does not truncate the existing list.
                            val tmp = File(fichierEnvoyes.parentFile, "${fichierEnvoyes.name}.tmp")
                            tmp.writeText(JsonObject(envoyés.mapValues { JsonPrimitive(it.value) }).toString())
                            tmp.renameTo(fichierEnvoyes)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val INTERVALLE_ENVOI_S = 60L

        private const val DELAI_DEFAUT_S = 60L
        private const val DELAI_MIN_S = 5L
        private const val DELAI_MAX_S = 3_600L
    }
}
