package fr.talraria.aceradios.coeur.emissions

/**
 * Un épisode du journal, rendu avec son [Emission] et son [Episode].
 */
data class EpisodeDeJournal(
    val emission: Emission,
    val episode: Episode,
)
