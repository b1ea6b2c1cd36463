package fr.talraria.aceradios.coeur

/**
 * Clés de normalisation partagées pour fusionner des titres / « j'aime » écrits
 * différemment.
 *
 * Elles délèguent toutes deux à la normalisation de [Recherche] / [Synchro].
 */
object Normalisation {

    /** Clé artiste|titre pour apparier un morceau entre sources. */
    fun cleTitre(artiste: String, titre: String): String =
        Recherche.normaliser(artiste) + "|" + Recherche.normaliser(titre)

    /** Clé d'appariement d'un « j'aime ». */
    fun cleAime(artiste: String, titre: String): String =
        Synchro.cleAime(artiste, titre)
}
