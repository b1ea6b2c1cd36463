package fr.talraria.aceradios.lecture

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import fr.talraria.aceradios.coeur.FiltreIcy
import java.io.IOException
import java.util.Locale

/**
 * Capture du flux AUDIO BRUT.
 *
 * En s'intercalant dans la chaîne des [DataSource] d'ExoPlayer, lit les mêmes octets que le
 * décodeur et les recopie (propres, débarrassés de l'enveloppe ICY) dans le tampon
 * géré par [CaptureAudio].
 */
@UnstableApi
class CaptureDataSource(
    private val amont: DataSource,
    /** Faux si la capture est inactive : on laisse alors passer les octets sans les copier. */
    private val actif: () -> Boolean = { true },
) : DataSource {

    private var filtre: FiltreIcy? = null
    private var copier = false

    override fun addTransferListener(transferListener: TransferListener) {
        amont.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        // The upstream source is opened first because its response headers, read below, are only
        // available after open.
        val ouvert = amont.open(dataSpec)
        val chemin = dataSpec.uri.path.orEmpty().lowercase(Locale.ROOT)
        // Les playlists (.m3u8, .m3u) ne donnent pas de l'audio brut :
        // on ne copie que les flux « directs ».
        copier = !chemin.endsWith(".m3u8") && !chemin.endsWith(".m3u")
        if (copier) {
            // Header names are lowercased so lookups match whatever case the server sends. A null
            // key, if present, stays null.
            val entetes = amont.responseHeaders.mapKeys { it.key?.lowercase(Locale.ROOT) }
            val type = (entetes["content-type"]?.firstOrNull()).orEmpty().lowercase(Locale.ROOT)
            // Type de contenu d'une playlist : rien à copier.
            if ("mpegurl" in type) copier = false
            // The content type takes precedence over the path suffix. "mpegurl" is excluded from
            // mp3 because a type like "audio/mpegurl" also contains "mpeg".
            CaptureAudio.extension = when {
                "mpeg" in type && "mpegurl" !in type -> "mp3"
                "aac" in type || "mp4a" in type -> "aac"
                "mp2t" in type || chemin.endsWith(".ts") -> "ts"
                "ogg" in type -> "ogg"
                chemin.endsWith(".aac") -> "aac"
                else -> CaptureAudio.extension // non déterminée : garde l'extension courante
            }
            // A missing or non-numeric icy-metaint header gives 0.
            val metaint = entetes["icy-metaint"]?.firstOrNull()?.trim()?.toIntOrNull() ?: 0
            filtre = FiltreIcy(metaint)
        }
        return ouvert
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val lus = amont.read(buffer, offset, length)
        // End of input (-1) and empty reads are skipped. The caller's buffer is passed to the
        // filter and returned with the same count.
        if (lus > 0 && copier && actif()) {
            filtre?.filtrer(buffer, offset, lus) { tampon, off, len ->
                CaptureAudio.tampon.ecrire(tampon, off, len)
            }
        }
        return lus
    }

    override fun getUri(): Uri? = amont.uri

    override fun getResponseHeaders(): Map<String, List<String>> = amont.responseHeaders

    override fun close() {
        // Nothing is copied after close until the next open decides again.
        copier = false
        amont.close()
    }

    /** Fabrique qui enveloppe la fabrique d'origine du lecteur. */
    class Fabrique(
        private val amont: DataSource.Factory,
        private val actif: () -> Boolean = { true },
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource =
            CaptureDataSource(amont.createDataSource(), actif)
    }
}
