package fr.talraria.aceradios.coeur.emissions

/**
 * Le pivot « Émissions » de la recherche d'accueil : les émissions du [CatalogueEmissions]
 * qui répondent à la requête.
 */
object RechercheAccueil {

    /** Nombre maximal d'émissions renvoyées par la recherche. */
    const val MAX_EMISSIONS = 60

    /**
     * Les émissions qui répondent à [requete], au plus [MAX_EMISSIONS]. Vide sans catalogue
     * ou tant que la requête n'a pas 2 caractères hors espaces.
     */
    fun emissions(
        c: CatalogueEmissions?,
        requete: String,
        suivies: Set<String>,
        nomStation: (String) -> String,
    ): List<Emission> {
        if (c == null) return emptyList()
        // Only the non-space characters of the normalised query count toward the minimum of 2.
        if (RechercheEmissions.normaliser(requete).replace(" ", "").length < 2) return emptyList()
        // The cap applies after chercher, so its ordering decides which 60 emissions are kept.
        return RechercheEmissions.chercher(c.emissions, requete, nomStation, suivies)
            .take(MAX_EMISSIONS)
    }

    /**
     * In sectionInitiale a stored choice overrides the counts, even when that section has no
     * result.
     */
    enum class Section { RADIOS, EMISSIONS }

    /**
     * L'onglet sur lequel l'écran s'ouvre : [choisie] si l'auditeur en a déjà choisi un ;
     * sinon les émissions quand aucune radio ne répond mais que des émissions répondent,
     * et les radios dans les autres cas.
     */
    fun sectionInitiale(nbRadios: Int, nbEmissions: Int, choisie: Section?): Section =
        choisie ?: if (nbRadios == 0 && nbEmissions > 0) Section.EMISSIONS else Section.RADIOS
}
