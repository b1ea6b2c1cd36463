package fr.talraria.aceradios.coeur.emissions.synchro

/**
 * Vue d'une ligne du registre pour la synchronisation de la position.
 */
data class VueEpisode(
    val cle: String,
    val ecoute: Boolean,
    val posMs: Long?,
    val dureeMs: Long?,
    val idLocal: String?,
)
