package fr.talraria.aceradios.reseau

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Cache disque des lectures publiques (un fichier JSON par URL dans [dossier]), doublé d'une copie
 * en mémoire.
 *
 * Deux usages :
 * - le site : fraîcheur donnée par son `Cache-Control: max-age`, bornée par l'appelant, puis
 *   revalidation par ETag (304 = la copie gardée resservie) ;
 * - les services tiers : une durée fixe, et les codes d'échec « acceptables » (un 404 de
 *   MusicBrainz) gardés comme les succès.
 */
class CacheHttp(private val dossier: File) {

    private class Entree(val code: Int, val corps: String, val etag: String?, val cacheControl: String?, val le: Long)

    private val memoire = ConcurrentHashMap<String, Entree>()

    /**
     * Lecture du site. La copie gardée sert sans appel tant qu'elle est fraîche : `max-age` du site,
     * au moins [fraicheMinS], au plus [fraicheMaxS], sans fin si [jamaisPerimee] ; [revalider] force
     * l'appel. [lire] reçoit l'ETag gardé. Quand le site ne répond pas (0 ou 5xx), la copie périmée
     * sert encore, sauf pour un [titreEnCours], qui ne vaut que frais.
     */
    suspend fun get(
        url: String,
        titreEnCours: Boolean = false,
        fraicheMinS: Long = 0,
        fraicheMaxS: Long? = null,
        jamaisPerimee: Boolean = false,
        revalider: Boolean = false,
        lire: suspend (etag: String?) -> Reponse,
    ): Reponse {
        val garde = entree(url)
        if (garde != null && !revalider) {
            val fraicheur = if (jamaisPerimee) Long.MAX_VALUE else
                maxAge(garde.cacheControl).coerceAtLeast(fraicheMinS).let { f -> fraicheMaxS?.let { f.coerceAtMost(it) } ?: f }
            if (ageS(garde) < fraicheur) return reponse(garde)
        }
        val r = lire(garde?.etag)
        return when {
            r.code == 304 && garde != null -> {
                ranger(url, Entree(garde.code, garde.corps, r.etag ?: garde.etag, r.cacheControl ?: garde.cacheControl, maintenant()))
                reponse(garde).copy(inchangee = true)
            }
            r.ok -> r.also {
                if (r.cacheControl?.contains("no-store") != true) {
                    ranger(url, Entree(r.code, r.corps, r.etag, r.cacheControl, maintenant()))
                }
            }
            garde != null && !titreEnCours && (r.code == 0 || r.code >= 500) -> reponse(garde)
            else -> r
        }
    }

    /**
     * Lecture d'un service tiers : la copie gardée sert pendant [dureeS] secondes ; sont gardés
     * les succès et les codes de [acceptableHits]. [lire] reçoit l'agent utilisateur à annoncer.
     */
    suspend fun get(
        url: String,
        dureeS: Long,
        acceptableHits: Set<Int> = emptySet(),
        lire: suspend (ua: String) -> Reponse,
    ): Reponse {
        entree(url)?.takeIf { ageS(it) < dureeS }?.let { return reponse(it) }
        val r = lire(Http.USER_AGENT)
        if (r.ok || r.code in acceptableHits) ranger(url, Entree(r.code, r.corps, r.etag, r.cacheControl, maintenant()))
        return r
    }

    private fun maintenant() = System.currentTimeMillis()

    private fun ageS(e: Entree) = (maintenant() - e.le) / 1000

    private fun reponse(e: Entree) = Reponse(e.code, e.corps, e.etag, cacheControl = e.cacheControl, depuisCache = true)

    /** `max-age` en secondes, 0 sans lui ou avec `no-cache`. */
    private fun maxAge(cacheControl: String?): Long {
        if (cacheControl == null || cacheControl.contains("no-cache")) return 0
        return MAX_AGE.find(cacheControl)?.groupValues?.get(1)?.toLongOrNull() ?: 0
    }

    private fun fichier(url: String): File {
        val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dossier, "$hash.json")
    }

    /** La copie en mémoire, sinon celle du disque (un fichier illisible compte comme absent). */
    private suspend fun entree(url: String): Entree? = memoire[url] ?: withContext(Dispatchers.IO) {
        runCatching {
            val o = Json.parseToJsonElement(fichier(url).readText()) as JsonObject
            fun texte(cle: String) = o[cle]?.jsonPrimitive?.takeIf { it.isString }?.content
            Entree(
                o.getValue("code").jsonPrimitive.int, texte("corps")!!, texte("etag"),
                texte("cacheControl"), o.getValue("le").jsonPrimitive.long,
            ).takeIf { texte("url") == url }
        }.getOrNull()?.also { memoire[url] = it }
    }

    /** Écrit la copie en mémoire et sur disque (fichier temporaire renommé). */
    private suspend fun ranger(url: String, e: Entree) {
        memoire[url] = e
        withContext(Dispatchers.IO) {
            runCatching {
                dossier.mkdirs()
                val json = buildJsonObject {
                    put("url", url); put("code", e.code); put("corps", e.corps)
                    put("etag", e.etag); put("cacheControl", e.cacheControl); put("le", e.le)
                }
                val cible = fichier(url)
                val tmp = File(dossier, cible.name + ".tmp")
                tmp.writeText(json.toString())
                tmp.renameTo(cible)
            }
        }
    }

    private companion object {
        val MAX_AGE = Regex("""max-age\s*=\s*(\d+)""")
    }
}
