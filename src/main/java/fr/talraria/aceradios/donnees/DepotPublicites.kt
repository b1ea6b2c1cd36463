package fr.talraria.aceradios.donnees

import android.content.Context
import android.content.SharedPreferences
import fr.talraria.aceradios.coeur.Empreinte
import fr.talraria.aceradios.coeur.Empreintes
import fr.talraria.aceradios.coeur.PubConnue
import fr.talraria.aceradios.coeur.Publicites
import fr.talraria.aceradios.coeur.ResultatSignalementPub
import fr.talraria.aceradios.reseau.ClientSite
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Accès liste + signalement, hors ligne d'abord, en arrière-plan.
 *
 * Le réseau n'est sollicité que si l'âge du cache dépasse [FRAIS_MS], et l'ETag
 * évite le corps quand rien n'a changé. Le cache de chaque station est un fichier
 * JSON, gardé aussi en mémoire.
 */
class DepotPublicites(
    context: Context,
    private val site: ClientSite,
    private val appareil: Appareil,
    private val reglages: Reglages,
) {
    data class Cache(val jusqua: Long, val lu: Long, val etag: String?, val pubs: List<PubConnue>)

    private val dossier = File(context.filesDir, "publicites").apply { mkdirs() }
    private val prefs: SharedPreferences = context.getSharedPreferences("publicites", Context.MODE_PRIVATE)
    private val verrou = Mutex()
    /**
     * Only read and written through lire and ecrire, which are always called under verrou, so the
     * plain HashMap needs no further locking.
     */
    private val memoire = HashMap<String, Cache>()

    /** Le signalement part du site : il faut un jeton, et le droit qui va avec. */
    fun peutSignaler(): Boolean {
        // With no infos or an empty rights list, any holder of a token may report.
        val droits = appareil.infos.value?.droits ?: emptyList()
        return appareil.jetonPour(reglages.base.value) != null &&
            (droits.isEmpty() || droits.any { it == "titres" || it == "reconnaitre" })
    }

    private fun refusees(): Set<String> =
        prefs.getStringSet("refusees", emptySet()) ?: emptySet()

    /**
     * Characters outside [A-Za-z0-9_-] become '_', for example "fip/rock" gives "fip_rock.json".
     */
    private fun fichier(station: String): File =
        File(dossier, station.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")

    /**
     * Memory takes priority over the file. Any missing key or wrong type throws inside
     * runCatching, and the whole station then reads as uncached (null). Entries without a numeric
     * id are skipped.
     */
    private fun lire(station: String): Cache? = memoire[station] ?: runCatching {
        fichier(station).takeIf { it.exists() }?.let {
            val o = Json.parseToJsonElement(it.readText()).jsonObject
            val pubs = (o["pubs"] as JsonArray).mapNotNull { e ->
                val p = e.jsonObject
                val id = (p["id"] as JsonPrimitive).longOrNull ?: return@mapNotNull null
                PubConnue(
                    id = id,
                    duree = (p["duree"] as JsonPrimitive).longOrNull?.toInt() ?: 0,
                    empreintes = Publicites.decoder((p["e"] as JsonPrimitive).content),
                    majLe = (p["maj"] as? JsonPrimitive)?.longOrNull ?: 0L,
                )
            }
            Cache(
                jusqua = (o["jusqua"] as JsonPrimitive).longOrNull ?: 0L,
                lu = (o["lu"] as JsonPrimitive).longOrNull ?: 0L,
                etag = (o["etag"] as? JsonPrimitive)?.contentOrNull,
                pubs = pubs,
            )
        }
    }.getOrNull()?.also { memoire[station] = it }

    private fun ecrire(station: String, c: Cache) {
        memoire[station] = c
        runCatching {
            val o = buildJsonObject {
                put("jusqua", c.jusqua)
                put("lu", c.lu)
                c.etag?.let { put("etag", it) }
                put("pubs", buildJsonArray {
                    c.pubs.forEach { p ->
                        add(buildJsonObject {
                            put("id", p.id)
                            put("duree", p.duree)
                            put("e", Empreintes.encoder(p.empreintes))
                            put("maj", p.majLe)
                        })
                    }
                })
            }
            val tmp = File(dossier, fichier(station).name + ".tmp")
            tmp.writeText(o.toString())
            // Written to a temporary file and then renamed, so a crash mid-write leaves the
            // previous JSON intact instead of a truncated file that lire would fail to parse.
            tmp.renameTo(fichier(station))
        }
    }

    /** La liste de la station, tirée du cache si frais, rafraîchie sinon, sans les pubs refusées. */
    suspend fun pour(station: String): List<PubConnue> = verrou.withLock {
        withContext(Dispatchers.IO) {
            var c = lire(station)
            val maintenant = System.currentTimeMillis()
            // Refreshes when there is no cache or when lu is at least 6 h old. A cache read 5 h 59
            // min ago is served as is.
            if (c == null || maintenant - c.lu >= FRAIS_MS) {
                if (appareil.jetonPour(reglages.base.value) != null && !ClientSite.limites.enPause(CHEMIN)) {
                    val r = runCatching {
                        // jusqua is sent so the site can return only what follows it, and the ETag
                        // makes the request conditional.
                        site.get(Publicites.urlListe(reglages.base.value, station, c?.jusqua ?: 0L), c?.etag, true)
                    }.getOrNull()
                    // Panne ou refus : on met la liste en pause pour ne pas retenter à chaque écran ouvert.
                    if (r == null || r.code == 0) ClientSite.limites.pause(CHEMIN, PAUSE_INJOIGNABLE)
                    else if (r.code == 429 || r.code == 503) {
                        // For 429 and 503, Retry-After is used when present, with PAUSE_PANNE as
                        // the fallback.
                        ClientSite.limites.noter(CHEMIN, r.code, r.retryAfter, PAUSE_PANNE)
                    } else if (r.code >= 400) ClientSite.limites.pause(CHEMIN, PAUSE_PANNE)
                    if (r != null) {
                        // A 304 only renews lu and keeps the same pubs. Without a local cache, a
                        // 304 leaves c null.
                        if (r.code == 304 && c != null) {
                            c = c.copy(lu = maintenant)
                        } else if (r.ok) {
                            // An unreadable body keeps the old cache and its old lu, so the next
                            // call tries again unless a pause applies.
                            Publicites.lireListe(r.corps)?.let { l ->
                                c = Cache(l.jusqua, maintenant, r.etag, Publicites.fusionner(c?.pubs ?: emptyList(), l))
                            }
                        }
                    }
                    c?.let { ecrire(station, it) }
                }
            }
            // Refused pubs stay in the cache and are only hidden from the returned list.
            filtrer(c?.pubs ?: emptyList())
        }
    }

    /** Retire les pubs refusées sur cet appareil. */
    private fun filtrer(l: List<PubConnue>): List<PubConnue> {
        val refusees = refusees()
        return l.filterNot { it.id.toString() in refusees }
    }

    /**
     * Signale une pub que l'empreinte n'a pas couverte. Une fois enregistrée,
     * elle est ajoutée aussitôt au cache local de la station.
     */
    suspend fun signaler(station: String, dureeS: Int, e: List<Empreinte>): ResultatSignalementPub =
        withContext(Dispatchers.IO) {
            // Pendant une pause imposée par le site, on répond sans appeler le réseau.
            val attente = ClientSite.limites.pauseJusqua("$CHEMIN#post")
            if (attente > 0L) {
                return@withContext ResultatSignalementPub.Erreur(
                    429,
                    "Trop de signalements : réessayez dans ${(attente - System.currentTimeMillis()) / 60_000 + 1} min.",
                )
            }
            val r = runCatching {
                site.post(CHEMIN, Publicites.corpsSignalement(station, dureeS, e))
            }.getOrNull() ?: return@withContext ResultatSignalementPub.Erreur(0, "Site injoignable.")
            // Le POST a sa propre clé de limite, distincte de celle de la liste.
            ClientSite.limites.noter("$CHEMIN#post", r.code, r.retryAfter)
            val resultat = Publicites.lireSignalement(r.code, r.corps)
            val id = when (resultat) {
                is ResultatSignalementPub.Enregistre -> resultat.id
                is ResultatSignalementPub.DejaConnue -> resultat.id
                else -> null
            }
            // The lock covers only the cache update, so the POST never waits behind a list
            // refresh.
            if (id != null) verrou.withLock {
                // On n'attend pas le prochain rafraîchissement pour l'avoir dans le cache.
                val c = lire(station) ?: Cache(0, 0, null, emptyList())
                val reste = c.pubs.filterNot { it.id == id }
                // Any entry with the same id is replaced. majLe is stored in seconds, not ms.
                ecrire(station, c.copy(pubs = reste + PubConnue(id, dureeS, e, System.currentTimeMillis() / 1000)))
            }
            resultat
        }

    /**
     * Masque la pub sur cet appareil (les 500 derniers refus sont gardés), puis la
     * conteste auprès du site. Renvoie null si le site n'a pas été joint.
     */
    suspend fun contester(id: Long?): Boolean? = withContext(Dispatchers.IO) {
        // A null id returns null without touching the refusals.
        id ?: return@withContext null
        // The pub is hidden locally before any network call, so the hiding holds even when the
        // site is paused or unreachable. The set is capped at 500 entries.
        prefs.edit()
            .putStringSet("refusees", (refusees() + id.toString()).toList().takeLast(500).toSet())
            .apply()
        // Pendant une pause du site, la contestation reste locale.
        if (ClientSite.limites.enPause("$CHEMIN#post")) return@withContext null
        val r = runCatching {
            site.post("$CHEMIN?action=contester", Publicites.corpsContester(id))
        }.getOrNull() ?: return@withContext null
        ClientSite.limites.noter("$CHEMIN#post", r.code, r.retryAfter)
        Publicites.lireContester(r.code, r.corps)
    }

    private companion object {
        // Âge au-delà duquel le cache d'une station est rafraîchi : 6 heures.
        private const val FRAIS_MS = 6 * 3_600_000L
        // Pause après un refus ou une surcharge du site.
        private const val PAUSE_PANNE = 600L
        // Pause quand le site n'a pas répondu.
        private const val PAUSE_INJOIGNABLE = 60L
        // Une clé par fonction utilisée : le signalement ne doit pas attendre qu'un GET
        // soit gracié, et inversement.
        private const val CHEMIN = "/api/v1/publicites.php"
    }
}
