package fr.talraria.aceradios.reseau

import fr.talraria.aceradios.coeur.AnalyseurSse
import fr.talraria.aceradios.coeur.MetasFg
import fr.talraria.aceradios.lecture.SourcesParStation
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

object ClientMetasFg {
    /**
     * Délai de lecture (en minutes) : un readTimeout long autorise de
     * longs silences sur le flux SSE.
     */
    private const val DELAI_LECTURE_MIN = 10L

    /**
     * Client dédié SSE, dérivé de `SourcesParStation.CLIENT_LECTEUR` :
     * pool d'une seule connexion inactive conservée 1 min, sans
     * nouvelle tentative automatique en cas d'échec de connexion.
     */
    private val client: OkHttpClient by lazy {
        SourcesParStation.CLIENT_LECTEUR.newBuilder()
            .connectionPool(
                ConnectionPool(
                    maxIdleConnections = 1,
                    keepAliveDuration = 1,
                    timeUnit = TimeUnit.MINUTES,
                ),
            )
            .readTimeout(DELAI_LECTURE_MIN, TimeUnit.MINUTES)
            .retryOnConnectionFailure(false)
            .build()
    }

    /**
     * Flux continu des événements SSE d'un flux FG, sous forme de Flow
     * froid. Chaque collecte ouvre une nouvelle connexion HTTP — c'est à
     * l'appelant de gérer le cycle de vie (cancel + recollect).
     *
     * - Header `Accept: text/event-stream` pour le content-negotiation.
     * - Émet chaque chaîne renvoyée par `AnalyseurSse` pour les lignes lues.
     *
     * L'appelant est responsable d'arrêter la collecte (annulation
     * coroutine) à l'arrêt de l'écoute. La lecture bloquante s'exécute
     * sur le contexte IO.
     */
    fun evenements(idMds: String): Flow<String> = flow {
        val requete = Request.Builder()
            .url(MetasFg.url(idMds))
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .header("Referer", "https://www.radiofg.com/")
            .header("User-Agent", Http.USER_AGENT)
            .build()
        val call = client.newCall(requete)
        // Annule l'appel HTTP dès que la coroutine est annulée ou se termine : sans ça,
        // `readUtf8Line` resterait bloqué jusqu'au prochain octet reçu.
        @OptIn(InternalCoroutinesApi::class)
        val handle = currentCoroutineContext().job.invokeOnCompletion(
            onCancelling = true,
            invokeImmediately = true,
        ) {
            call.cancel()
        }
        try {
            call.execute().use { reponse ->
                if (!reponse.isSuccessful) throw ErreurFluxMetas(reponse.code)
                val source = reponse.body?.source() ?: throw IOException("flux vide")
                // A new parser per collection, so a partial event never carries over to another
                // connection.
                val sse = AnalyseurSse()
                while (true) {
                    // A null line means the server closed the stream. The flow then completes
                    // normally, and the caller must collect again to reconnect.
                    val ligne = source.readUtf8Line() ?: break
                    // `readUtf8Line` strips the line terminator, so "\n" is re-added for the
                    // parser to see line boundaries: an empty line becomes "\n", which in SSE ends
                    // an event.
                    for (ev in sse.ajouter("$ligne\n")) {
                        emit(ev)
                    }
                }
            }
        } finally {
            // Detaches the completion handler once this collection ends, so it does not stay
            // registered on the job.
            handle.dispose()
        }
    }.flowOn(Dispatchers.IO)
}
