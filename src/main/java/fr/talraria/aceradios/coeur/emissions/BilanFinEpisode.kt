package fr.talraria.aceradios.coeur.emissions

/**
 * Bilan de fin d'épisode : épisodes relus, sautés, nouveaux, et le suivant retenu.
 */
data class BilanFinEpisode(
    val relus: Int = 0,
    val sautes: Int = 0,
    val nouveaux: Int = 0,
    val suivant: String? = null,
    val remplace: Boolean = false,
    val fichier: String = "aucun suivant",
)
