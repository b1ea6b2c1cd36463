package fr.talraria.aceradios.coeur.emissions

/** Un épisode en cours d'écoute, pour mémoriser où l'on s'est arrêté. */
data class EpisodeEnCours(val flux: String, val cle: String, val positionMs: Long)
