package fr.talraria.aceradios.coeur.emissions

/**
 * Un épisode qui a été mis en lecture : son nom d'émission, sa position, sa
 * durée totale, et s'il est allé jusqu'au bout.
 */
data class EpisodeEcoute(
    val emission: String,
    val episode: String,
    val titre: String,
    val nomEmission: String,
    val image: String?,
    val le: Long,
    val positionMs: Long,
    val dureeMs: Long,
    val fini: Boolean
)
