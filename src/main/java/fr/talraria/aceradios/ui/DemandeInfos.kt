package fr.talraria.aceradios.ui

/**
 * Ce qu'il faut pour remplir la feuille d'informations d'un titre : l'artiste,
 * le titre, la pochette qui l'illustre, et l'onglet à ouvrir d'emblée.
 */
data class DemandeInfos(
    val artiste: String,
    val titre: String,
    val stationId: String? = null,
    val pochette: String? = null,
    val onglet: OngletInfos = OngletInfos.TITRE,
    val methode: String? = null,
    val origine: String? = null,
    val releve: Long? = null,
)
