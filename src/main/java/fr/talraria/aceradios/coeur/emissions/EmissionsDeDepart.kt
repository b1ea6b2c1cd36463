package fr.talraria.aceradios.coeur.emissions

/**
 * Duplicate ticked ids collapse to one, and ids unknown to the catalogue are dropped without
 * notice.
 */
object EmissionsDeDepart {

    /** Recherche parmi les émissions du catalogue ; sans nom de station, la recherche s'en passe. */
    fun chercher(
        c: CatalogueEmissions,
        recherche: String,
        nomStation: (String) -> String? = { null },
    ): List<Emission> = RechercheEmissions.chercher(c.emissions, recherche, nomStation)

    /** Une émission que le catalogue fait lire au dernier épisode est suivie d'office en mode DERNIER. */
    fun modeDOffice(e: Emission): ModeSuivi? = if (e.lecture == LectureCatalogue.DERNIER) ModeSuivi.DERNIER else null

    /**
     * Les émissions cochées dont il faut demander le mode : une émission dont le mode vient du
     * catalogue, ou dont le mode est déjà réglé, n'a rien à demander.
     */
    fun aQuestionner(
        c: CatalogueEmissions,
        cochees: List<String>,
        modes: Map<String, ModeSuivi>,
    ): List<Emission> = cochees.distinct().mapNotNull(c::emission).filter { modeDOffice(it) == null && it.id !in modes }

    /**
     * Les émissions cochées pas encore suivies, avec leur mode : celui d'office, sinon celui
     * choisi ; une émission sans mode est écartée.
     */
    fun aSuivre(
        c: CatalogueEmissions,
        cochees: List<String>,
        modes: Map<String, ModeSuivi>,
        dejaSuivies: Set<String>,
    ): List<Pair<Emission, ModeSuivi>> = cochees.distinct()
        .filter { it !in dejaSuivies }
        .mapNotNull { id -> c.emission(id)?.let { it to (modeDOffice(it) ?: modes[id] ?: return@mapNotNull null) } }

    /** Le libellé d'un mode de suivi. */
    fun libelle(m: ModeSuivi): String = when (m) {
        // There is no else branch, so a new ModeSuivi value without a label here stops
        // compilation.
        ModeSuivi.DERNIER -> "Le dernier épisode"
        ModeSuivi.SUITE_MAINTENANT -> "Dans l'ordre, à partir de maintenant"
        ModeSuivi.SUITE_DEBUT -> "Dans l'ordre, depuis le premier épisode disponible"
    }

    const val RECHERCHE_MIN = 2
}
