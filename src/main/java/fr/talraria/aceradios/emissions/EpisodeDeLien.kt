package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode

/** Épisode obtenu depuis un lien, avec son émission. */
data class EpisodeDeLien(
    val emission: Emission,
    val episode: Episode,
)
