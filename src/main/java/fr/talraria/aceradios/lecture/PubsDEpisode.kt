/*
 * Pairs an episode string with its PlagePub list, compared by value as a data class.
 */
package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.emissions.PlagePub

data class PubsDEpisode(val episode: String, val plages: List<PlagePub>)
