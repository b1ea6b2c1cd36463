package fr.talraria.aceradios.coeur.emissions

/**
 * Ligne d'un épisode de podcast : son flux, son guid, son audio, sa dernière
 * écoute, sa position, sa durée et sa mise à jour.
 */
data class EpisodePodcasts(
    val flux: String?,
    val guid: String?,
    val audio: String?,
    val ecouteLe: Long?,
    val positionS: Long?,
    val dureeS: Long,
    val majLe: Long?
)
