package fr.talraria.aceradios.coeur.emissions

/**
 * Un épisode que l'appli a écarté, avec la [raison] de l'écart.
 */
data class EpisodeEcarte(
    val episode: Episode,
    val raison: String,
)
