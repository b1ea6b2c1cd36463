/*
 * Fetches an HTTPS URL on the IO dispatcher and decodes the body as UTF-8 in chunks of up to 16K
 * characters, passing each chunk to a callback that can stop the read early. A counting wrapper
 * under the reader tracks raw bytes, so the loop can abort once they pass the limit. Every failure
 * is reported as code 0, and the connection is disconnected on every path after it opens.
 */
package fr.talraria.aceradios.reseau

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lecture à raccourci anticipé : on lit le flux par morceaux et on
 * s'arrête dès que [surMorceau] renvoie vrai.
 */
internal object LectureEnFlux {

    /** 16 Kio par morceau lu. */
    const val MORCEAU = 16 * 1024

    suspend fun lire(
        url: String,
        entetes: Map<String, String>,
        limite: Int,
        surMorceau: (String) -> Boolean,
    ): Resultat = withContext(Dispatchers.IO) {
        // A URL that is not https gets the same result as an unreachable site.
        if (!url.startsWith("https://")) return@withContext Resultat(0, 0, false)

        val connexion = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("User-Agent", Http.USER_AGENT)
                setRequestProperty("Accept-Language", "fr")
                entetes.forEach { (cle, valeur) -> setRequestProperty(cle, valeur) }
            }
        } catch (e: IOException) {
            return@withContext Resultat(0, 0, false)
        } catch (e: SecurityException) {
            return@withContext Resultat(0, 0, false)
        }

        try {
            // Connection failures while sending the request surface here and fall into the code 0
            // branch.
            val code = connexion.responseCode
            if (code !in 200..299) return@withContext Resultat(code, 0, false)

            // Compte ce qui a été lu, pour plafonner la lecture à [limite].
            val compteur = Compteur(connexion.inputStream)
            val lecteur = InputStreamReader(compteur, Charsets.UTF_8)
            val morceau = CharArray(MORCEAU)
            var interrompue = false
            while (true) {
                val lu = lecteur.read(morceau)
                if (lu < 0) break
                // The callback runs before the limit check, so it still sees the chunk that
                // crossed the limit.
                if (surMorceau(String(morceau, 0, lu))) {
                    interrompue = true
                    break
                }
                // The reader buffers ahead, so bytes can run past the decoded text. Going over the
                // limit yields code 0, not a partial result.
                if (compteur.octets > limite) throw IOException("réponse trop grosse")
            }
            Resultat(code, compteur.octets, interrompue)
        } catch (e: IOException) {
            Resultat(0, 0, false)
        } catch (e: SecurityException) {
            Resultat(0, 0, false)
        } finally {
            connexion.disconnect()
        }
    }

    /** Compte les octets lus, pour plafonner la lecture. */
    private class Compteur(entree: InputStream) : FilterInputStream(entree) {
        var octets: Long = 0

        override fun read(): Int = super.read().also { if (it >= 0) octets++ }

        /**
         * End of stream (-1) and empty reads add nothing.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) octets += it }
    }

    /** [interrompue] vaut vrai quand [surMorceau] a coupé la lecture. */
    data class Resultat(val code: Int, val octets: Long, val interrompue: Boolean) {
        /**
         * Code 0 makes failures and oversized responses read as not ok.
         */
        val ok: Boolean get() = code in 200..299
    }
}
