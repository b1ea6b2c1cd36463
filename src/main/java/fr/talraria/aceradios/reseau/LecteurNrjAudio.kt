package fr.talraria.aceradios.reseau

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lecture des métadonnées NRJ via `players.nrjaudio.fm`.
 *
 * Voie réseau dédiée : pas de cache, pas de redirection suivie, réponse limitée à [MAX] octets.
 * Hôte unique en dur : aucune requête n'est ouverte ailleurs.
 *
 * Code 0 = URL refusée, erreur réseau ou réponse trop longue.
 */
object LecteurNrjAudio {
    const val HOTE = "players.nrjaudio.fm"
    private const val MAX = 128 * 1024

    class Resultat(val code: Int, val octets: ByteArray)

    suspend fun lire(url: String): Resultat =
        withContext(Dispatchers.IO) {
            // Gardes anti-dérive : ce client ne tire jamais une URL arbitraire ; on refuse tout
            // autre hôte ou un défaut https.
            val hote = runCatching { URL(url).host }.getOrNull()
            /**
             * The scheme prefix and the parsed host must both match; an unparseable URL gives a
             * null host and is refused.
             */
            if (!url.startsWith("https://") || hote != HOTE) {
                return@withContext Resultat(0, ByteArray(0))
            }
            val conn =
                try {
                    (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10_000
                        readTimeout = 15_000
                        // A 3xx comes back as its own code, so the request never reaches another
                        // host.
                        instanceFollowRedirects = false
                        useCaches = false
                        setRequestProperty(
                            "User-Agent",
                            "ace-radios/${fr.talraria.aceradios.BuildConfig.VERSION_NAME.removeSuffix("-debug")}",
                        )
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Cache-Control", "no-cache")
                    }
                } catch (_: IOException) {
                    return@withContext Resultat(0, ByteArray(0))
                } catch (_: SecurityException) {
                    return@withContext Resultat(0, ByteArray(0))
                }
            try {
                val code = conn.responseCode
                // A non-2xx status keeps its code with an empty body, unlike the code 0 failures.
                if (code !in 200..299) return@withContext Resultat(code, ByteArray(0))
                val sortie = ByteArrayOutputStream()
                conn.inputStream.use { input ->
                    val buf = ByteArray(8192)
                    // Reading stops once the total exceeds MAX (131,072 bytes), overshooting by at
                    // most one 8192-byte buffer; a body of exactly 131,072 bytes is kept, one byte
                    // more gives code 0.
                    while (sortie.size() <= MAX) {
                        val lu = input.read(buf)
                        if (lu < 0) break
                        sortie.write(buf, 0, lu)
                    }
                }
                if (sortie.size() > MAX) Resultat(0, ByteArray(0)) else Resultat(code, sortie.toByteArray())
            } catch (_: IOException) {
                Resultat(0, ByteArray(0))
            } catch (_: SecurityException) {
                Resultat(0, ByteArray(0))
            } finally {
                conn.disconnect()
            }
        }
}
