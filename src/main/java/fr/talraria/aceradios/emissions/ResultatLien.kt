/*
 * Lists the outcomes of resolving a link. A podcast keeps both its emission and the network
 * Reponse, and a network carries its members.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.MembreReseau
import fr.talraria.aceradios.reseau.Reponse

/** Ce que devient un lien : podcast, réseau, autre contenu ou échec. */
sealed interface ResultatLien {
    data class Podcast(
        val emission: Emission,
        val reponse: Reponse,
    ) : ResultatLien

    data class Reseau(
        val nom: String,
        val membres: List<MembreReseau>,
    ) : ResultatLien

    /**
     * This outcome carries no data, so a single shared instance is enough.
     */
    data object PasUnPodcast : ResultatLien

    data class Echec(
        val message: String,
    ) : ResultatLien
}
