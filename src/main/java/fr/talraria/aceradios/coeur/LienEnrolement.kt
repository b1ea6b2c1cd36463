package fr.talraria.aceradios.coeur

import java.net.URI
import java.net.URLDecoder

/**
 * Lecture du LIEN D'ENRÔLEMENT : `acewebradio://enroler?code=…`. Ce qui n'est pas
 * exactement ce schéma et cet hôte est ignoré. Aucun réseau : seul le code est lu.
 */
object LienEnrolement {

    const val SCHEMA = "acewebradio"
    const val HOTE = "enroler"

    /** Longueur maximale du code retenu. */
    private const val LONGUEUR_MAX = 40

    fun lire(lien: String): Lu? {
        val uri = runCatching { URI(lien.trim()) }.getOrNull() ?: return null
        if (uri.scheme != SCHEMA || uri.host != HOTE) return null
        // The first "code" parameter wins; "code" without '=' yields an empty code, not null.
        val code = uri.rawQuery.orEmpty().split('&')
            .map { it.substringBefore('=') to it.substringAfter('=', "") }
            .firstOrNull { decoder(it.first) == "code" }
            ?.second?.let(::decoder)
        // A valid link with no code still returns Lu(null).
        return Lu(code?.take(LONGUEUR_MAX))
    }

    /**
     * Malformed escapes such as "%zz" keep the raw text.
     */
    private fun decoder(s: String): String = runCatching {
        URLDecoder.decode(s, Charsets.UTF_8.name())
    }.getOrDefault(s)

    /** Le code porté par un lien d'enrôlement — `null` si absent. */
    data class Lu(val code: String?)
}
