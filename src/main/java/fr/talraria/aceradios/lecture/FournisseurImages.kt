/*
 * Serves web images as local files. openFile decodes the original address from `u`, loads the
 * image once through ImagesLecture, and stores it as a PNG under cacheDir/images-auto. After that
 * it returns a read-only descriptor on the stored file. uri builds matching addresses on authority
 * "<package>.images".
 */
package fr.talraria.aceradios.lecture

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking

/**
 * Sert les images du navigateur média (Android Auto) par une adresse `content://` : la voiture
 * ne lit pas elle-même les images du web. L'adresse d'origine est portée par le paramètre `u`.
 */
class FournisseurImages : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = "image/png"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val c = context ?: throw FileNotFoundException(uri.toString())
        val url = uri.getQueryParameter("u") ?: throw FileNotFoundException(uri.toString())
        // toUInt keeps the name free of a minus sign, so a hash of -1 gives 4294967295.png.
        val fichier = File(c.cacheDir, "images-auto/${url.hashCode().toUInt()}.png")
        // Once the file exists it is served as is, without any reload.
        if (!fichier.exists()) {
            // runBlocking holds the calling thread until the load ends, and any failure turns into
            // FileNotFoundException.
            val image = runCatching { runBlocking { ImagesLecture.charger(c, url) } }
                .getOrElse { throw FileNotFoundException(url) }
            fichier.parentFile?.mkdirs()
            fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return ParcelFileDescriptor.open(fichier, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?): Int = 0

    companion object {
        /** L'adresse servie pour l'image [image] (null : pas d'image). */
        fun uri(paquet: String, image: String?): Uri? =
            image?.takeIf { it.isNotBlank() }?.let {
                // The builder encodes the address in the query, and getQueryParameter in openFile
                // decodes it back.
                Uri.Builder().scheme("content").authority("$paquet.images").appendQueryParameter("u", it).build()
            }
    }
}
