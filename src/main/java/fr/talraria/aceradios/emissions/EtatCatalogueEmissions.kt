package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CatalogueEmissions

/** État du catalogue des émissions : contenu, chargement en cours, indisponibilité. */
data class EtatCatalogueEmissions(
    val catalogue: CatalogueEmissions? = null,
    val chargement: Boolean = false,
    val indisponible: Boolean = false,
)
