package fr.talraria.aceradios.coeur.emissions

/**
 * Ce que l'app propose de reprendre : une écoute entamée ([suivant] = faux) ou l'épisode suivant
 * ([suivant] = vrai), à partir de [positionMs].
 */
data class PropositionReprise(val emission: String, val episode: Episode, val positionMs: Long, val suivant: Boolean)
