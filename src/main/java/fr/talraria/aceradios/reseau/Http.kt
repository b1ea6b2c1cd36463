package fr.talraria.aceradios.reseau

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * La couche HTTP de l'application, sur OkHttp : chaque appel rend une [Reponse] (code 0 quand le
 * serveur n'a pas répondu), jamais d'exception.
 *
 * Le clair (http://) est refusé par [FluxEnClair.intercepteur], sauf pour les URL qu'il autorise.
 * Le jeton ne part que si l'appelant le donne, en `Authorization: Bearer`.
 */
object Http {
    const val USER_AGENT = "aceradios/2026.12.01.3 (Android)"

    /** Taille maximale d'un corps lu en texte, sauf plafond donné par l'appelant. */
    private const val TAILLE_MAX = 4 shl 20

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(FluxEnClair.intercepteur)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /** GET ; [etag] rend la requête conditionnelle (304 = [Reponse.inchangee]). */
    suspend fun get(
        url: String,
        etag: String? = null,
        jeton: String? = null,
        accepte: String = "application/json",
        ua: String = USER_AGENT,
    ): Reponse = executer(TAILLE_MAX) {
        url(url).header("User-Agent", ua).header("Accept", accepte)
        etag?.let { header("If-None-Match", it) }
        jeton?.let { header("Authorization", "Bearer $it") }
    }

    /** POST d'un corps JSON, avec le jeton s'il est donné. */
    suspend fun postJson(url: String, corps: String, jeton: String? = null): Reponse = executer(TAILLE_MAX) {
        url(url).header("User-Agent", USER_AGENT).header("Accept", "application/json")
        jeton?.let { header("Authorization", "Bearer $it") }
        post(corps.toRequestBody("application/json; charset=utf-8".toMediaType()))
    }

    /**
     * GET vers un service tiers : jamais de jeton, les [entetes] de l'appelant, un corps borné à
     * [tailleMax] octets (au-delà : code 0), et les en-têtes nommés dans [capturer] recopiés dans
     * [Reponse.entetes].
     */
    suspend fun getTiers(
        url: String,
        entetes: Map<String, String>,
        capturer: List<String>? = null,
        tailleMax: Int = TAILLE_MAX,
    ): Reponse = executer(tailleMax, capturer.orEmpty()) {
        url(url).header("User-Agent", USER_AGENT)
        entetes.forEach { (cle, valeur) -> header(cle, valeur) }
    }

    /**
     * Télécharge [url] dans [cible], borné à [max] octets ; [progression] reçoit (reçu, total), total
     * valant -1 quand le serveur ne l'annonce pas. Rend faux (et rien dans [cible]) sur tout échec.
     */
    suspend fun telecharger(
        url: String,
        cible: File,
        max: Long,
        progression: ((recu: Long, total: Long) -> Unit)? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val tmp = File(cible.parentFile, cible.name + ".part")
        try {
            val requete = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
            client.newCall(requete).execute().use { r ->
                val corps = r.body ?: return@withContext false
                val total = corps.contentLength()
                if (!r.isSuccessful || total > max) return@withContext false
                var recu = 0L
                tmp.outputStream().use { sortie ->
                    val entree = corps.byteStream()
                    val tampon = ByteArray(64 * 1024)
                    while (true) {
                        val lu = entree.read(tampon)
                        if (lu < 0) break
                        recu += lu
                        if (recu > max) throw IOException("téléchargement trop gros")
                        sortie.write(tampon, 0, lu)
                        progression?.invoke(recu, total)
                    }
                }
                tmp.renameTo(cible) || run { cible.delete(); tmp.renameTo(cible) }
            }
        } catch (e: IOException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        } finally {
            tmp.delete()
        }
    }

    /** Envoie la requête et la réduit à une [Reponse] ; une panne réseau ou une URL invalide donne 0. */
    private suspend fun executer(
        tailleMax: Int,
        capturer: List<String> = emptyList(),
        construire: Request.Builder.() -> Unit,
    ): Reponse = withContext(Dispatchers.IO) {
        try {
            client.newCall(Request.Builder().apply(construire).build()).execute().use { r ->
                val corps = lire(r, tailleMax) ?: return@withContext Reponse(0, "")
                Reponse(
                    code = r.code,
                    corps = corps,
                    etag = r.header("ETag"),
                    retryAfter = r.header("Retry-After")?.trim()?.toLongOrNull(),
                    entetes = capturer.mapNotNull { nom -> r.header(nom)?.let { nom to it } }.toMap(),
                    cacheControl = r.header("Cache-Control"),
                    inchangee = r.code == 304,
                )
            }
        } catch (e: IOException) {
            Reponse(0, "")
        } catch (e: IllegalArgumentException) {
            Reponse(0, "")
        }
    }

    /** Le corps en texte, ou null s'il dépasse [tailleMax] octets. */
    private fun lire(r: Response, tailleMax: Int): String? {
        val source = r.body?.source() ?: return ""
        if (source.request(tailleMax + 1L)) return null
        return source.buffer.readString(r.body?.contentType()?.charset() ?: Charsets.UTF_8)
    }
}
