package fr.talraria.aceradios.coeur

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Transport HTTP des appels AudD, injectable.
 *
 * Le son est envoyé en corps direct, sans multipart.
 */
fun interface TransportAudD {
    /** POST [octets] de type [typeContenu] vers [url] ; renvoie le code HTTP
        et le corps de la réponse. Null = échec réseau. */
    fun envoyer(
        url: String, typeContenu: String, octets: ByteArray, userAgent: String,
    ): Pair<Int, String>?

    companion object {
        val HTTP = TransportAudD { url, typeContenu, octets, userAgent ->
            var co: HttpURLConnection? = null
            try {
                co = URL(url).openConnection() as HttpURLConnection
                co.requestMethod = "POST"
                co.connectTimeout = 15000
                co.readTimeout = 30000
                // A 3xx response is returned with its own code and body, not followed.
                co.instanceFollowRedirects = false
                co.doOutput = true
                co.setRequestProperty("User-Agent", userAgent)
                co.setRequestProperty("Content-Type", typeContenu)
                // The exact byte count is sent as Content-Length and the body streams without
                // being buffered again.
                co.setFixedLengthStreamingMode(octets.size)
                co.outputStream.use { it.write(octets) }
                val code = co.responseCode
                // Error bodies come from errorStream, which can be null, giving an empty body.
                val flux = if (code >= 400) co.errorStream else co.inputStream
                val corps =
                    flux?.use { f ->
                        val sortie = ByteArrayOutputStream()
                        val tampon = ByteArray(16_384)
                        // Lecture bornée à 1 Mio
                        while (sortie.size() < 1_048_576) {
                            val lu = f.read(tampon)
                            if (lu < 0) break
                            sortie.write(tampon, 0, lu)
                        }
                        sortie.toString(Charsets.UTF_8.name())
                    }
                code to (corps ?: "")
            } catch (_: IOException) {
                null
            } finally {
                co?.disconnect()
            }
        }
    }
}
