package fr.talraria.aceradios.coeur

/**
 * État des filtres de l'annuaire : recherche, tri, stations muettes, contenu adulte et pays.
 */
data class FiltreAnnuaire(
    val recherche: String = "",
    val tri: TriAnnuaire = TriAnnuaire.NOM,
    val sansMuettes: Boolean = true,
    val adulte: Boolean = false,
    /** Code pays choisi ; `null` tant qu'aucun pays n'est imposé. */
    val pays: String? = null,
) {
    /**
     * Both this constant and null mean no imposed country, so a "no country" check must accept
     * either.
     */
    companion object {
        /** Valeur sentinelle de [pays] : aucun pays imposé. */
        const val SANS_PAYS = ""
    }
}
