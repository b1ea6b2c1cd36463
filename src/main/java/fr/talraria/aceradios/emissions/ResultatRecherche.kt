package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.ReponseRecherche

/** Résultat d'une recherche : une réponse ou un échec. */
sealed interface ResultatRecherche {
    /**
     * Carries the search term together with the response it produced.
     */
    data class Liste(val reponse: ReponseRecherche, val terme: String) : ResultatRecherche
    /**
     * A failure keeps only a message to show.
     */
    data class Echec(val message: String) : ResultatRecherche
}
