package fr.talraria.aceradios.coeur

/**
 * Ressenti d'une station : une époque facultative et des genres.
 */
data class AnalyseTheme(val epoque: String?, val genres: List<String>) {
    /** Ressenti lisible : « 70s · Pop » — null si aucun champ. */
    val libelle: String?
        get() = listOfNotNull(epoque).plus(genres)
            .takeIf { it.isNotEmpty() }?.joinToString(" · ")
}
