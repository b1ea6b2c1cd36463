package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Un « coup de cœur » : le morceau aimé, la station où on l'a entendu et la date (s).
 * [youtube] est l'id de la vidéo YouTube Music liée ; [youtubeAuto] la marque posée
 * automatiquement tant qu'elle n'est pas confirmée ; [pisteProposee] attend vérification.
 */
@Serializable
data class TitreAime(
    val artiste: String,
    val titre: String,
    val stationId: String,
    val stationNom: String,
    val le: Long,
    val jaquette: String? = null,
    val youtube: String? = null,
    val youtubeAuto: Boolean = false,
    val pisteProposee: String? = null,
) {
    /** Clé d'identité, la même que celle de la synchro ([Normalisation.cleAime]). */
    val cle: String get() = Normalisation.cleAime(artiste, titre)
}
