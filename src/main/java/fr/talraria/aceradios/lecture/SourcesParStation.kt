/*
 * Builds the player's media sources so that each track is fetched with the Referer carried by its
 * tag. createMediaSource reads the EnTetesLecture tag and filters the value through
 * Referer.valide. It then uses either the shared factory without a Referer or a new factory built
 * for that value. The player's DRM and error policies are stored for factories built later and are
 * also passed at once to the shared one.
 */
package fr.talraria.aceradios.lecture

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import fr.talraria.aceradios.coeur.Referer
import fr.talraria.aceradios.reseau.FluxEnClair
import fr.talraria.aceradios.reseau.Http
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

// Fabrique de sources du lecteur : applique à chaque piste le Referer porté par
// son tag (EnTetesLecture), validé par Referer.valide. Toutes les pistes passent
// par le décorateur de capture.
class SourcesParStation(
    private val contexte: Context,
    private val client: OkHttpClient = CLIENT_LECTEUR,
    private val capture: () -> Boolean = { true },
    private val ecoute: TransferListener? = null,
) : MediaSource.Factory {

    // Both stay null until the player calls the setters. Because sansReferer is built at
    // construction, it receives them only through the forwarding in the setters.
    private var drm: DrmSessionManagerProvider? = null
    private var erreurs: LoadErrorHandlingPolicy? = null

    // Instance partagée pour les pistes sans Referer : en-têtes du client (UA).
    private val sansReferer: DefaultMediaSourceFactory = fabrique(null)

    // Each call creates a factory on the same client. The Referer, as a default request property,
    // goes on every request from that factory.
    private fun http(referer: String?): OkHttpDataSource.Factory =
        OkHttpDataSource.Factory(client)
            .setUserAgent(Http.USER_AGENT)
            .apply {
                ecoute?.let { setTransferListener(it) }
                if (referer != null) {
                    setDefaultRequestProperties(mapOf("Referer" to referer))
                }
            }

    // DefaultDataSource.Factory sends network URIs to the OkHttp factory, and
    // CaptureDataSource.Fabrique wraps the whole chain with the capture predicate.
    private fun fabrique(referer: String?): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(contexte)
            .setDataSourceFactory(
                CaptureDataSource.Fabrique(DefaultDataSource.Factory(contexte, http(referer)), capture),
            ).apply {
                drm?.let { setDrmSessionManagerProvider(it) }
                erreurs?.let { setLoadErrorHandlingPolicy(it) }
            }

    // Returns this so that chained calls keep configuring this factory and not an inner one.
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        drm = drmSessionManagerProvider
        sansReferer.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        erreurs = loadErrorHandlingPolicy
        sansReferer.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    // Every factory is built the same way, so the shared one's types hold for all of them.
    override fun getSupportedTypes(): IntArray = sansReferer.supportedTypes

    // If localConfiguration is null, the tag is not an EnTetesLecture, or Referer.valide rejects
    // the value, referer is null and the shared factory is used. Otherwise, a new factory is built
    // for this single item.
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val referer = Referer.valide(
            (mediaItem.localConfiguration?.tag as? EnTetesLecture)?.referer,
        )
        return if (referer == null) {
            sansReferer.createMediaSource(mediaItem)
        } else {
            fabrique(referer).createMediaSource(mediaItem)
        }
    }

    companion object {
        // Client du lecteur, utilisé par défaut.
        val CLIENT_LECTEUR: OkHttpClient by lazy {
            // Keeps up to 4 idle connections for 5 minutes. Its own Dispatcher keeps its request
            // limits separate from other clients.
            OkHttpClient.Builder()
                .connectionPool(ConnectionPool(4, 5, TimeUnit.MINUTES))
                .dispatcher(Dispatcher())
                .followSslRedirects(false) // pas de redirection entre HTTP et HTTPS
                .addInterceptor(FluxEnClair.intercepteur)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }

        // Client distinct, avec son propre pool de connexions, pour le préchargement.
        val CLIENT_PRECHARGE: OkHttpClient by lazy {
            // Has a smaller pool (2 idle for 2 minutes) and a 60-second read timeout, three times
            // the player client's 20 seconds.
            OkHttpClient.Builder()
                .connectionPool(ConnectionPool(2, 2, TimeUnit.MINUTES))
                .dispatcher(Dispatcher())
                .followSslRedirects(false)
                .addInterceptor(FluxEnClair.intercepteur)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
    }
}
