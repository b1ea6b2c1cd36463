package fr.talraria.aceradios.coeur.emissions

/**
 * Un site proposé par la recherche d'un podcast, avec l'adresse de son
 * flux.
 */
data class ResultatSite(
    val id: String?,
    val nom: String,
    val auteur: String,
    /** Adresse du flux du podcast. */
    val flux: String,
    val image: String?,
    val source: SourceRecherche,
    /** Déjà au catalogue. */
    val dansCatalogue: Boolean,
    /** Date du dernier épisode, ou null. */
    val derniere: Long? = null,
    /** Podcast inactif : libellé « Inactif ». */
    val inactif: Boolean = false,
) {
    /** Précision vue sous le nom : auteur, source, dernier épisode, déjà connu. */
    val precision: String get() = precision(0)

    /**
     * Précision avec la date du dernier épisode placée par rapport à
     * [maintenant] ; sans date quand [maintenant] n'est pas positif.
     */
    fun precision(maintenant: Long): String = listOf(
        auteur.takeIf(String::isNotBlank),
        source.libelle,
        "Inactif".takeIf { inactif },
        TriRecherche.libelleDate(derniere, maintenant).takeIf { maintenant > 0L && it.isNotEmpty() }
            ?.let { "Dernier épisode : $it" },
        "Déjà au catalogue".takeIf { dansCatalogue && source != SourceRecherche.CATALOGUE },
    ).filterNotNull().joinToString(" · ")
}
