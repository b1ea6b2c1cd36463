package fr.talraria.aceradios.reseau

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * Flux audio en http:// autorisés par exception ; tout le reste reste https-only. Deux portes :
 *
 *  - [intercepteur] (OkHttp) lève avant l'envoi si l'URL n'est pas https ET absente de la liste
 *    des URL autorisées.
 *  - [permis] autorise le clair pour cette URL précise seulement.
 *
 * Les URL sont comparées normalisées (HttpUrl).
 */
object FluxEnClair {
    @Volatile private var permises: Set<String> = emptySet()

    val intercepteur = Interceptor { chaine ->
        val url = chaine.request().url
        if (!url.isHttps && !permis(url.toString())) {
            throw IOException("http:// refusé : ${url.host}")
        }
        chaine.proceed(chaine.request())
    }

    /** Une URL mal formée est ignorée : http:// illisible = http:// refusé. */
    private fun normaliser(u: String): String? = u.toHttpUrlOrNull()?.toString()

    /** Remplace la liste des URL autorisées. */
    fun definir(urls: Collection<String>) {
        // Stored in normalised form, so permis compares like with like; the new set replaces the
        // old one whole.
        permises = urls.mapNotNullTo(HashSet(), ::normaliser)
    }

    fun permis(url: String): Boolean {
        // https passes before normalising, case-insensitively, so even an unparseable https URL is
        // allowed.
        if (url.startsWith("https://", ignoreCase = true)) return true
        val norm = normaliser(url) ?: return false
        return norm in permises
    }
}
