package fr.talraria.aceradios.coeur.emissions

/**
 * Renvoi d'une émission sans son vers [url], une adresse YouTube vérifiée.
 */
data class Ailleurs(val nom: String, val url: String) {
    companion object {
        private val CHAINE = Regex("^[A-Za-z0-9_-]{10,40}$")
        private val HOTE = Regex("^(?:[a-z0-9-]+\\.)*youtube\\.com$")

        /** L'adresse si elle est en https vers un hôte youtube.com, sinon null. */
        fun adresseSure(brute: String?): String? {
            val url = brute?.trim() ?: return null
            // The length cap and the whitespace and control character checks run on the whole
            // string before any parsing.
            if (url.length > 500 || url.any { it.isWhitespace() || it.isISOControl() }) return null
            if (!url.startsWith("https://", ignoreCase = true)) return null
            // L'hôte, sans ce qui le suit, qu'on compare en minuscules.
            val hote = url.substring(8)
                .substringBefore('/').substringBefore('?').substringBefore('#').lowercase()
            // The host must be youtube.com or one of its subdomains. A port, user info, or a name
            // like notyoutube.com fails the match.
            return url.takeIf { HOTE.matches(hote) }
        }

        fun lire(nom: String?, url: String?): Ailleurs? {
            val sure = adresseSure(url) ?: return null
            // A missing or blank name becomes "YouTube".
            return Ailleurs(nom?.trim()?.takeIf { it.isNotEmpty() } ?: "YouTube", sure)
        }

        /**
         * Repli : l'adresse de la chaîne, lue dans le paramètre channel_id du flux.
         */
        fun depuisFlux(flux: String): Ailleurs? {
            // The feed itself must pass the https youtube.com check before channel_id is read.
            adresseSure(flux) ?: return null
            // The first channel_id wins. Its charset keeps it from adding path, query or fragment
            // to the built address.
            val chaine = flux.substringAfter('?', "").split('&')
                .firstNotNullOfOrNull { it.takeIf { p -> p.startsWith("channel_id=") }?.substringAfter('=') }
                ?.takeIf { CHAINE.matches(it) }
                ?: return null
            return Ailleurs("YouTube", "https://www.youtube.com/channel/$chaine")
        }
    }
}

/** Le renvoi de l'émission, ou à défaut celui déduit de son flux. */
fun Emission.versYoutube(): Ailleurs? = ailleurs ?: Ailleurs.depuisFlux(flux)

/** Vrai si l'émission renvoie vers YouTube. */
val Emission.sansSon: Boolean get() = versYoutube() != null
