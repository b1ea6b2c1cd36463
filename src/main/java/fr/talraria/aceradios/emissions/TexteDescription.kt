package fr.talraria.aceradios.emissions

/**
 * Description d'une émission, préparée pour l'affichage.
 */
sealed interface TexteDescription {
    /** Pas de description exploitable. */
    data object Aucun : TexteDescription
    /** Description courte : affichée telle quelle, avec sa mention. */
    data class Apercu(val texte: String, val mention: String) : TexteDescription
    /** Texte complet, au format html. */
    data class Complet(val html: String) : TexteDescription
    /** Détail de l'épisode absent. */
    data object EpisodeAbsent : TexteDescription
    /** Détail de l'épisode indisponible. */
    data object Indisponible : TexteDescription
}
