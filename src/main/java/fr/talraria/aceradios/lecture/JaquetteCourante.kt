package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.Jaquette

/**
 * La jaquette de la station en cours d'écoute, et la clé qui l'a produite.
 */
data class JaquetteCourante(
    val stationId: String,
    val cle: String,
    val jaquette: Jaquette,
)
