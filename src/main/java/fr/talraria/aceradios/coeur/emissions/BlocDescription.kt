package fr.talraria.aceradios.coeur.emissions

/**
 * Une ligne de la description d'épisode : un genre, un niveau, une puce
 * éventuelle et des fragments (texte ou liens).
 */
data class BlocDescription(
    val genre: GenreBloc,
    /** Niveau d'imbrication. */
    val niveau: Int,
    /** Puce de la ligne ; `null` s'il n'y en a pas. */
    val puce: String?,
    val fragments: List<Fragment>,
) {
    /** La ligne en clair, liens réduits à leur libellé. */
    val texte: String
        get() = fragments.joinToString("") {
            // Links contribute only their label. Fragments are joined with no separator, so any
            // spacing must come from the fragments themselves.
            when (it) {
                is Fragment.Texte -> it.texte
                is Fragment.Lien -> it.texte
            }
        }
}
