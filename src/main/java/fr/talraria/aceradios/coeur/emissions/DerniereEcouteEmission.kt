package fr.talraria.aceradios.coeur.emissions

/** Dernier épisode écouté d'une émission, avec l'instant de l'écoute. */
data class DerniereEcouteEmission(
    val emission: String,
    val episode: String,
    val le: Long,
)
