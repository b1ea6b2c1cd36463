package fr.talraria.aceradios.ui

/**
 * État de lecture publié vers la télécommande : station, lecture, attente,
 * et les métadonnées affichées.
 */
data class EtatTelecommande(
    val stationId: String? = null,
    val joue: Boolean = false,
    val attente: Boolean = false,
    val titre: String? = null,
    val sousTitre: String? = null,
    val image: String? = null,
)
