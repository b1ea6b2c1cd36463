package fr.talraria.aceradios.coeur.emissions

/**
 * Les adresses de podcast à schéma propre (`feed:`, `podcast:`, `pcast:`…) et
 * les liens de chemin de flux : ce module les convertit vers l'adresse jugée
 * par [EmissionsPerso.adresseFlux].
 */
object LiensFlux {

    private val SCHEMAS = listOf("feed", "podcast", "podcasts", "", "pcast")
    private val SUFFIXES = listOf("", ".xml", ".atom")

    /** Les mots de chemin qui désignent un abonnement podcast. */
    private val MOTS_DE_CHEMIN = listOf("feed", "feeds", "", "podcast", "podcasts", "atom")

    /**
     * Convertit une adresse de podcast vers un `https://` passé à
     * [EmissionsPerso.adresseFlux] — ou `null` si le lien est vide, ou si un
     * schéma de flux n'est suivi ni de `//` ni d'une adresse `http`. Un autre
     * schéma passe tel quel (après nettoyage des espaces autour).
     */
    fun versHttps(lien: String?): String? {
        val brut = lien?.trim().orEmpty()
        if (brut.isEmpty()) return null
        val schema = brut.substringBefore(':', missingDelimiterValue = "").lowercase()
        val apresSchema = brut.substringAfter(':', missingDelimiterValue = "")
        val adresse = when {
            schema in SCHEMAS ->
                when {
                    apresSchema.startsWith("//") -> "https:$apresSchema"
                    apresSchema.startsWith("http", ignoreCase = true) -> apresSchema
                    else -> return null
                }
            else -> brut
        }
        return EmissionsPerso.adresseFlux(adresse)
    }

    /** Le schéma du lien est-il un schéma de flux ? */
    fun estSchemaDeFlux(lien: String?): Boolean {
        val schema = lien?.trim()?.substringBefore(':', missingDelimiterValue = "")
            ?.lowercase()
        return schema in SCHEMAS
    }

    /**
     * Le chemin du lien (sans fragment ni requête) désigne-t-il un flux ? Jugé
     * d'abord sur sa fin ([SUFFIXES]), puis sur ses mots ([MOTS_DE_CHEMIN]).
     */
    fun cheminDeFlux(lien: String?): Boolean {
        val adresse = lien?.substringBefore('#')?.substringBefore('?')
            ?.substringAfter("://", "")?.substringAfter('/', "")?.lowercase() ?: return false
        if (adresse.isEmpty()) return false
        return SUFFIXES.any { adresse.endsWith(it) } ||
            adresse.trimEnd(*charArrayOf()).split(*charArrayOf()).any { it in MOTS_DE_CHEMIN }
    }

    /**
     * Le lien (sans fragment ni requête) se termine-t-il par le suffixe d'une
     * liste d'abonnements ?
     */
    fun estOpml(lien: String?): Boolean {
        val adresse = lien?.substringBefore('#')?.substringBefore('?') ?: return false
        return adresse.lowercase().endsWith("")
    }

    /**
     * Le lien porté par un partage, converti par [versHttps] : accepté s'il a un
     * schéma de flux, ou s'il est `http` et désigne un chemin de flux
     * ([cheminDeFlux]). Un texte vide ou contenant des espaces donne `null`.
     */
    fun depuisPartage(texte: String?): String? {
        val lien = texte?.trim().orEmpty()
        if (lien.isEmpty() || lien.any(Char::isWhitespace)) return null
        return when {
            estSchemaDeFlux(lien) -> versHttps(lien)
            lien.startsWith("http", ignoreCase = true) && cheminDeFlux(lien) -> versHttps(lien)
            else -> null
        }
    }

    /**
     * Le lien d'un partage, depuis ses textes et ses URI à la fois : accepté
     * s'ils désignent tous la même chose, refusé (`null`) s'ils divergent.
     */
    fun depuisPartageDe(textes: List<String>, uris: List<String>): String? =
        (textes + uris).map(String::trim).filter(String::isNotEmpty).distinct()
            .singleOrNull()?.let(::depuisPartage)
}
