package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.RubriqueReglages
import fr.talraria.aceradios.coeur.ServiceCompte
import fr.talraria.aceradios.coeur.emissions.LienInstant

/** Où l'utilisateur se trouve. `param` porte ce dont l'écran a besoin (station, identifiant…). */
data class Destination(val ecran: Ecran, val param: String = "") {
    /**
     * Onglet à poser quand on arrive sur les émissions : « Découvrir » quand il est demandé
     * ou quand rien n'est suivi ; le premier onglet sinon.
     */
    fun ongletEmissions(rienDeSuivi: Boolean): Int =
        if (param == PARAM_DECOUVRIR || rienDeSuivi) ONGLET_DECOUVRIR else 0

    /** La rubrique des réglages visée, s'il s'agit d'un écran de réglages. */
    val rubriqueReglages: RubriqueReglages?
        get() = if (ecran == Ecran.REGLAGES) RubriqueReglages.depuisParam(param) else null

    /** Vrai sur la page « À propos » des réglages. */
    val surAPropos: Boolean get() = ecran == Ecran.REGLAGES && param == PARAM_A_PROPOS

    companion object {
        /** Index de l'onglet « Découvrir » des émissions. */
        const val ONGLET_DECOUVRIR = 2
        const val PARAM_DECOUVRIR = "decouvrir"

        /** Param de la page « À propos » des réglages. */
        const val PARAM_A_PROPOS = "a-propos"

        /** Écran d'accueil de l'application. */
        val ACCUEIL = Destination(Ecran.ACCUEIL)

        /** Deux destinations sont le même écran dès lors que leur écran est le même, quel que soit le param. */
        val meme: (Destination, Destination) -> Boolean = { a, b -> a.ecran == b.ecran }

        fun de(e: Ecran) = Destination(e)

        /** Les émissions, ouvertes sur l'onglet « Découvrir ». */
        fun emissionsDecouvrir() = Destination(Ecran.EMISSIONS, PARAM_DECOUVRIR)
        fun historique(station: String = "") = Destination(Ecran.HISTORIQUE, station)
        fun ficheEmission(id: String) = Destination(Ecran.FICHE_EMISSION, id)
        /**
         * Times are written in whole seconds, truncated: tMs 90500 becomes "90". A null fichierMs
         * or annonceeMs is written as "0", the same as zero.
         */
        fun ficheEmissionInstant(id: String, l: LienInstant) = Destination(
            Ecran.FICHE_EMISSION,
            listOf(
                id, l.cle, (l.tMs / 1000).toString(), if (l.exact) "1" else "0",
                (l.fichierMs?.div(1000) ?: 0).toString(),
                (l.annonceeMs?.div(1000) ?: 0).toString(),
            ).joinToString(SEPARATEUR.toString()),
        )
        fun titresPrecedents(station: String) = Destination(Ecran.TITRES_PRECEDENTS, station)
        fun pubsEpisode(episode: String) = Destination(Ecran.PUBS_EPISODE, episode)
        /**
         * With no episode the param still ends with the separator, so the emission part stays
         * delimited.
         */
        fun description(emission: String, episode: String = "") =
            Destination(Ecran.DESCRIPTION, "$emission$SEPARATEUR$episode")
        /** Page des clés d'un service, dans les réglages. */
        fun cles(s: ServiceCompte) = Destination(Ecran.REGLAGES, "$PREFIXE_CLES${s.code}")
        /** La page « À propos » des réglages. */
        fun aPropos() = Destination(Ecran.REGLAGES, PARAM_A_PROPOS)
        fun ficheTitre(artiste: String, titre: String) =
            Destination(Ecran.FICHE_TITRE, "$artiste$SEPARATEUR$titre")

        // Le deux-points sépare le nom de l'écran de son param ; le séparateur-unité (U+001F)
        // sépare plusieurs valeurs au sein du param.
        const val SEPARATEUR = '\u001F'
        const val PREFIXE_CLES = "cles/"
        fun depuis(code: String): Destination? {
            val nom = code.substringBefore(':')
            // An unknown screen name gives null rather than a default destination.
            val e = Ecran.entries.firstOrNull { it.name == nom } ?: return null
            // Without a colon the param is empty, so a bare screen name still reads back. Only the
            // first colon splits, so a param may itself contain colons.
            return Destination(e, code.substringAfter(':', ""))
        }
    }

    /** Représentation textuelle d'une destination, relue par [depuis]. */
    val code: String get() = "${ecran.name}:$param"
}
