package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.Catalogue

/** État du catalogue affiché et sa provenance. */
data class EtatCatalogue(
    val catalogue: Catalogue? = null,
    val chargement: Boolean = false,
    val erreur: String? = null,
    val origine: String? = null,
)
