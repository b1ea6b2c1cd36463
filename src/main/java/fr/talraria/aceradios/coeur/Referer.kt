package fr.talraria.aceradios.coeur

/**
 * Referer HTTP d'une station : pur, donc testable hors emulateur.
 */
object Referer {

    /**
     * Referer envoye pour les flux des stations du groupe fg servis par revma.com ou
     * lesindesradios.fr.
     */
    const val RADIO_FG = "https://www.radiofg.com/"

    /** Un Referer n'est garde que s'il est en https, sans chemin et d'une autorite valide. */
    fun valide(v: String?): String? {
        if (v == null || v.length > 300 || !v.startsWith("https://")) return null
        // Non-ASCII characters are rejected, so an internationalised host must already be in ASCII
        // form.
        if (v.any { it.isWhitespace() || it.isISOControl() || it.code > 127 }) return null
        val hote = v.removePrefix("https://")
        val decoupe = hote.indexOf('/')
        val autorite = if (decoupe < 0) hote else hote.substring(0, decoupe)
        val chemin = if (decoupe < 0) "" else hote.substring(decoupe)
        // Any path other than "/" is refused, even an ASCII one.
        if (chemin != "" && chemin != "/") return null   // une page, pas une adresse de site
        if (!AUTORITE.matches(autorite)) return null
        // The output is always normalised to a single trailing slash, whether or not the input had
        // one.
        return "https://$autorite/"
    }

    /**
     * Referer a envoyer pour lire cette URL, ou null : celui du site s'il est valide, sinon
     * celui de la station, sinon [RADIO_FG] pour un flux du groupe fg heberge chez revma.com
     * ou lesindesradios.fr (ou un de leurs sous-domaines).
     */
    fun pourLecture(s: Station, url: String, duSite: String? = null): String? {
        // The port is dropped and the case lowered before the suffix match.
        val hote = url.removePrefix("https://").substringBefore('/').substringBefore(':').lowercase()
        // The order is the site, then the station, then the fg fallback. Matching on ".$it"
        // excludes hosts such as notrevma.com.
        return valide(duSite) ?: s.referer ?: if (
            s.groupe == "fg" &&
                listOf("revma.com", "lesindesradios.fr").any { hote == it || hote.endsWith(".$it") }
        ) RADIO_FG else null
    }

    // Labels DNS (RFC 1123), port optionnel.
    private val AUTORITE = Regex("""[A-Za-z0-9]([A-Za-z0-9.-]{0,251}[A-Za-z0-9])?(:[0-9]{1,5})?""")
}
