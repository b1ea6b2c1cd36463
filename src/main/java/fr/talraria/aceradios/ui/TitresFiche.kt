/*
 * Holds one station's title state; defaults begin with chargement true, no donnees and no erreur.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.ApiSite

data class TitresFiche(
    val stationId: String,
    val donnees: ApiSite.TitresStation? = null,
    val chargement: Boolean = true,
    val erreur: String? = null,
)
