package fr.talraria.aceradios.coeur.emissions

/**
 * Un épisode d'un groupe, rendu : le [Exemplaire] qui le représente et les autres copies trouvées, d'où le
 * fil « aussi dans » s'alimente.
 */
data class EpisodeDeGroupe(
    val gardee: Exemplaire,
    val copies: List<Exemplaire>,
) {
    /** Le dossier auquel l'épisode est rattaché, celui de l'exemplaire gardé. */
    val emission: Emission get() = gardee.membre.emission

    /** L'épisode tel qu'il est publié dans ce dossier. */
    val episode: Episode get() = gardee.episode

    /** Les dossiers des copies, dédupliqués par id de dossier. */
    val aussiDans: List<Emission> get() =
        copies.map { it.membre.emission }.distinctBy { it.id }
}
