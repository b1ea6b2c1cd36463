package fr.talraria.aceradios.lecture

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import androidx.core.graphics.drawable.toBitmap
import androidx.media3.common.util.BitmapLoader
import androidx.media3.common.util.UnstableApi
import coil.imageLoader
import coil.request.ImageRequest
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.guava.future

/**
 * Images de la lecture (logos, jaquettes) chargées par le chargeur d'images de l'application,
 * avec ses caches : pour la notification et la session, et à l'avance pour une station préchargée.
 */
object ImagesLecture {
    /** L'image de [url], décodée en bitmap logiciel ; IOException si elle ne se charge pas. */
    suspend fun charger(c: Context, url: String): Bitmap {
        val resultat = c.imageLoader.execute(ImageRequest.Builder(c).data(url).allowHardware(false).build())
        return resultat.drawable?.toBitmap() ?: throw IOException("image illisible : $url")
    }

    /** Met l'image de [url] dans les caches, pour qu'elle s'affiche sans attente. */
    suspend fun precharger(c: Context, url: String?) {
        if (url.isNullOrBlank()) return
        c.imageLoader.execute(ImageRequest.Builder(c).data(url).build())
    }

    /**
     * Chargeur de bitmaps de la session média. [surChargement] reçoit l'adresse, l'image (null
     * en cas d'échec) et la durée du chargement en ms.
     */
    @UnstableApi
    class ChargeurBitmaps(
        private val contexte: Context,
        private val scope: CoroutineScope,
        private val surChargement: (Uri, Bitmap?, Long) -> Unit,
    ) : BitmapLoader {
        override fun supportsMimeType(mimeType: String): Boolean = mimeType.startsWith("image/")

        override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> = scope.future(Dispatchers.IO) {
            BitmapFactory.decodeByteArray(data, 0, data.size) ?: throw IOException("image illisible")
        }

        override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> = scope.future {
            val debut = SystemClock.elapsedRealtime()
            val image = runCatching { charger(contexte, uri.toString()) }
            surChargement(uri, image.getOrNull(), SystemClock.elapsedRealtime() - debut)
            image.getOrThrow()
        }
    }
}
