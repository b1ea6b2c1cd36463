package fr.talraria.aceradios.coeur

/** État de la minuterie : heure de fin, arrêt à la fin du morceau, durée en minutes, ou arrêt à la fin
 * de l'épisode. */
data class EtatMinuterie(
    val finMs: Long? = null,
    val finMorceau: Boolean = false,
    val minutes: Int? = null,
    val finEpisode: Boolean = false,
)
