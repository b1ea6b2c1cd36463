package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode

/**
 * Épisode à jouer, avec son émission et la position de départ [positionMs] ;
 * [debutAuto] indique un démarrage automatique.
 */
data class EpisodeAJouer(
    val emission: Emission,
    val episode: Episode,
    val positionMs: Long,
    val debutAuto: Boolean = false,
)
