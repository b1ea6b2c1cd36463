package fr.talraria.aceradios.coeur.emissions

/** Une erreur de lecture vue sur un épisode : un signalement peut en reprendre le `code`. */
data class ErreurEpisode(
    val emission: String,
    val episode: String,
    val code: String,
)
