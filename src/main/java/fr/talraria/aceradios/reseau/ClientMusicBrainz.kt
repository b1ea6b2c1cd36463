package fr.talraria.aceradios.reseau

import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Client de l'API MusicBrainz (`ws/2`, JSON) et du Cover Art Archive.
 *
 * MusicBrainz demande au plus un appel par seconde : les appels de [get] sont espacés d'autant.
 */
class ClientMusicBrainz {
    private val verrou = Mutex()
    private var dernier = 0L

    /** Sans suivre les redirections : [imageExiste] rend le code de la première réponse. */
    private val sansRedirection by lazy { Http.client.newBuilder().followRedirects(false).build() }

    /** Un GET de l'API, espacé d'une seconde au moins du précédent. */
    suspend fun get(url: String): Reponse = verrou.withLock {
        delay(dernier + INTERVALLE_MS - System.currentTimeMillis())
        Http.get(url).also { dernier = System.currentTimeMillis() }
    }

    /** Recherche des enregistrements d'un artiste et d'un titre (réponse `recordings`, avec `score`). */
    suspend fun rechercher(artiste: String, titre: String): Reponse {
        val requete = "artist:\"${echapper(artiste)}\" AND recording:\"${echapper(titre)}\""
        return get("$API/recording?query=${URLEncoder.encode(requete, "UTF-8")}&limit=10&fmt=json")
    }

    /**
     * Le code HTTP d'une image du Cover Art Archive, lu par une requête HEAD sans suivre ses
     * redirections (une image présente répond 200 ou 30x) ; 0 si la requête échoue.
     */
    suspend fun imageExiste(url: String): Int = withContext(Dispatchers.IO) {
        try {
            val requete = Request.Builder().url(url).head().header("User-Agent", Http.USER_AGENT).build()
            sansRedirection.newCall(requete).execute().use { it.code }
        } catch (e: IOException) {
            0
        } catch (e: IllegalArgumentException) {
            0
        }
    }

    /** Échappe guillemets et barres obliques inverses dans une phrase Lucene. */
    private fun echapper(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    private companion object {
        const val API = "https://musicbrainz.org/ws/2"
        const val INTERVALLE_MS = 1000L
    }
}
