package fr.talraria.aceradios.reseau

import fr.talraria.aceradios.coeur.ArtistesDiffuses
import fr.talraria.aceradios.coeur.Limiteur
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Client de l'API MusicBrainz (`ws/2`, JSON) et du Cover Art Archive.
 *
 * MusicBrainz demande au plus un appel par seconde : les appels de [get] sont espacés par un [Limiteur].
 */
class ClientMusicBrainz {
    private val limiteur = Limiteur()

    /** Sans suivre les redirections : [imageExiste] rend le code de la première réponse. */
    private val sansRedirection by lazy { Http.client.newBuilder().followRedirects(false).build() }

    /** Un GET de l'API, parti une seconde au moins après le précédent. */
    suspend fun get(url: String): Reponse {
        delay(limiteur.reserver(System.currentTimeMillis()))
        return Http.get(url)
    }

    /**
     * Recherche des enregistrements d'un artiste et d'un titre (réponse `recordings`, avec `score`) ;
     * un crédit à plusieurs (« A feat. B ») est cherché entier, cosigné ou par son premier crédité.
     */
    suspend fun rechercher(artiste: String, titre: String): Reponse {
        val requete = ArtistesDiffuses.requete(artiste, titre)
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

    private companion object {
        const val API = "https://musicbrainz.org/ws/2"
    }
}
