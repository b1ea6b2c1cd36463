package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode

/**
 * Un nouvel épisode pour une émission ; [episode] peut être `null`.
 */
data class NouvelEpisode(val emission: Emission, val episode: Episode?)
