/*
 * Serves cover art to Coil from a disk cache. The factory accepts only http/https URIs and local
 * album-art content URIs and returns null for others, so Coil's other fetchers handle them. Each
 * accepted URI becomes a fetcher that gets the file from the cache on the IO dispatcher.
 */
package fr.talraria.aceradios.lecture

import android.net.Uri

import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.FetchResult
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.request.Options

import fr.talraria.aceradios.coeur.TypeJaquette
import fr.talraria.aceradios.donnees.CacheJaquettes

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.Path.Companion.toOkioPath

/**
 * Charge les jaquettes via le cache disque et les sert à Coil comme n'importe quelle source.
 */
class FetcherJaquettes(
    private val url: String,
    private val type: TypeJaquette,
    private val cache: CacheJaquettes,
) : Fetcher {
    override suspend fun fetch(): FetchResult {
        // A null result from the cache becomes an IOException, so Coil reports a failed load.
        val file = withContext(Dispatchers.IO) { cache.obtenir(url, type) }
            ?: throw IOException("image indisponible")
        // The MIME type comes only from the file name: ".png" gives image/png, and every other
        // name is labelled image/jpeg.
        return SourceResult(
            source = ImageSource(file.toOkioPath()),
            mimeType = if (file.name.endsWith(".png")) "image/png" else "image/jpeg",
            dataSource = DataSource.DISK,
        )
    }

    /**
     * The cache supplier is called on each create, so every fetcher gets whatever cache it returns
     * at that moment.
     */
    class Fabrique(
        private val cache: () -> CacheJaquettes,
        private val estLogo: (String) -> Boolean,
    ) : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
            val url = data.toString()
            // MediaStore (pochettes locales) et réseau : on gère, sinon Coil prend le relais
            if (data.scheme != "https" && data.scheme != "http" &&
                !url.startsWith("content://media/external/audio/albumart/")
            ) return null
            // The estLogo predicate receives the full URI string and picks LOGO or POCHETTE for
            // the cache lookup.
            return FetcherJaquettes(
                url, if (estLogo(url)) TypeJaquette.LOGO else TypeJaquette.POCHETTE, cache(),
            )
        }
    }
}
