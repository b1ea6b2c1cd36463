package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Station

/** État du catalogue affiché et sa provenance. */
data class EtatCatalogue(
    val catalogue: Catalogue? = null,
    val chargement: Boolean = false,
    val erreur: String? = null,
    val origine: String? = null,
) {
    /** Les stations du catalogue, aucune tant qu'il n'est pas lu. */
    val stations: List<Station> get() = catalogue?.stations.orEmpty()
}
