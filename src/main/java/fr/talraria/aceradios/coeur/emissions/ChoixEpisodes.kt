package fr.talraria.aceradios.coeur.emissions

/**
 * Un épisode principal, s'il y en a un, et la liste des extraits.
 */
data class ChoixEpisodes(
    val principal: Episode?,
    val extraits: List<Episode>,
) {
    /** Libellé des extraits, selon leur nombre et la présence d'un principal. */
    val libelleExtraits: String
        get() = EpisodePrincipal.libelleExtraits(extraits.size, principal != null)
}
