package fr.talraria.aceradios.donnees

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import fr.talraria.aceradios.coeur.TypeJaquette
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cache disque des pochettes et logos, réduits à [COTE] px. Une pochette notée par le site
 * ([noterSite]) n'est plus jamais redemandée ; les autres images sont revérifiées au plus une
 * fois par jour (ETag, Last-Modified), sinon gardées [JOURS_POCHETTE] jours ([JOURS_LOGO] pour
 * les logos) ; hors ligne, la copie est servie. Les plus anciennes partent quand le cache dépasse
 * [maxOctets].
 */
class CacheJaquettes(
    private val context: Context,
    private val client: () -> OkHttpClient,
    private val maxOctets: () -> Long,
) {
    private val dossier = File(context.cacheDir, "pochettes").apply { mkdirs() }
    private val decidees = context.getSharedPreferences("pochettes_site", Context.MODE_PRIVATE)

    private val _occupe = MutableStateFlow(taille())
    /** Place occupée, en octets. */
    val occupe: StateFlow<Long> = _occupe.asStateFlow()

    /** Le fichier de l'image, téléchargé ou revérifié au besoin ; `null` si elle est indisponible. */
    fun obtenir(url: String, type: TypeJaquette): File? {
        val image = File(dossier, cle(url))
        val meta = File(dossier, cle(url) + ".meta")
        val (etag, modifie) = if (meta.isFile) meta.readLines().let { it.getOrNull(0).orEmpty() to it.getOrNull(1).orEmpty() } else "" to ""
        val maintenant = System.currentTimeMillis()
        if (image.isFile) {
            val age = maintenant - image.lastModified()
            if (decidees.contains(url) || age < JOUR_MS) return image
        }
        if (url.startsWith("content://")) {
            val octets = runCatching { context.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() } }
                .getOrNull() ?: return null
            return ecrire(image, meta, octets, "", "")
        }
        val requete = Request.Builder().url(url).apply {
            if (image.isFile && etag.isNotEmpty()) header("If-None-Match", etag)
            if (image.isFile && modifie.isNotEmpty()) header("If-Modified-Since", modifie)
        }.build()
        val reponse = runCatching { client().newCall(requete).execute() }.getOrNull()
        reponse?.use { r ->
            if (r.code == 304 && image.isFile) { image.setLastModified(maintenant); return image }
            if (r.isSuccessful) {
                val octets = runCatching { r.body?.bytes() }.getOrNull() ?: return image.takeIf { it.isFile }
                return ecrire(image, meta, octets, r.header("ETag").orEmpty(), r.header("Last-Modified").orEmpty())
            }
        }
        // Hors ligne ou refus : la copie gardée sert tant qu'elle n'a pas expiré.
        val garde = if (type == TypeJaquette.LOGO) JOURS_LOGO else JOURS_POCHETTE
        return image.takeIf { it.isFile && maintenant - it.lastModified() < garde * JOUR_MS }
    }

    /** Retient les pochettes données par le site : décidées, elles ne sont plus redemandées. */
    fun noterSite(vus: List<Triple<String, String, String?>>) {
        val urls = vus.mapNotNull { it.third }.filter { it.startsWith("https://") }
        if (urls.isEmpty()) return
        decidees.edit().apply { urls.forEach { putBoolean(it, true) } }.apply()
    }

    /** Oublie une image (pochette signalée, par exemple). */
    fun oublierUrl(url: String) {
        File(dossier, cle(url)).delete()
        File(dossier, cle(url) + ".meta").delete()
        decidees.edit().remove(url).apply()
        _occupe.value = taille()
    }

    /** Retire les images les plus anciennes jusqu'à tenir dans [max] octets. */
    @Synchronized
    fun elaguer(max: Long = maxOctets()) {
        var total = taille()
        for (f in dossier.listFiles().orEmpty().filter { !it.name.endsWith(".meta") }.sortedBy { it.lastModified() }) {
            if (total <= max) break
            total -= f.length()
            f.delete()
            File(dossier, f.name + ".meta").delete()
        }
        _occupe.value = taille()
    }

    /** Réduit l'image à [COTE] px au plus, puis l'écrit avec ses en-têtes de revalidation. */
    private fun ecrire(image: File, meta: File, octets: ByteArray, etag: String, modifie: String): File? {
        val reduite = reduire(octets) ?: return null
        val tmp = File(dossier, image.name + ".tmp")
        tmp.writeBytes(reduite)
        if (!tmp.renameTo(image)) return null
        meta.writeText("$etag\n$modifie")
        elaguer()
        return image
    }

    private fun reduire(octets: ByteArray): ByteArray? {
        val bmp = BitmapFactory.decodeByteArray(octets, 0, octets.size) ?: return null
        val echelle = COTE.toFloat() / maxOf(bmp.width, bmp.height)
        if (echelle >= 1f) return octets
        val petite = Bitmap.createScaledBitmap(bmp, (bmp.width * echelle).toInt().coerceAtLeast(1), (bmp.height * echelle).toInt().coerceAtLeast(1), true)
        return java.io.ByteArrayOutputStream().also { petite.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    private fun taille(): Long = dossier.listFiles().orEmpty().sumOf { it.length() }

    private fun cle(url: String): String =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val COTE = 600
        const val JOUR_MS = 24L * 3600 * 1000
        const val JOURS_POCHETTE = 30L
        const val JOURS_LOGO = 7L
    }
}
