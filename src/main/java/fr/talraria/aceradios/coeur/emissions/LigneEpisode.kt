package fr.talraria.aceradios.coeur.emissions

/**
 * Une ligne de la liste d'épisodes : l'épisode et ce qu'on sait de lui.
 */
data class LigneEpisode(
    val episode: Episode,
    val garde: Boolean,
    val raison: String,
    val ecoute: Boolean,
    val positionMs: Long,
)
