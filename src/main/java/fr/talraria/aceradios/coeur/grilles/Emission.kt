package fr.talraria.aceradios.coeur.grilles

/**
 * Une émission de la grille.
 */
data class Emission(
    val debut: Long,
    val fin: Long,
    val titre: String,
    val animateur: String? = null,
    val image: String? = null,
    val lien: String? = null,
)
