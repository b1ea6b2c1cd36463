package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode

/**
 * Contenu de la description d'une émission ou, s'il y en a un, d'un de ses épisodes,
 * avec le texte à afficher.
 */
data class ContenuDescription(
    val emission: Emission,
    val episode: Episode?,
    val texte: TexteDescription,
)
