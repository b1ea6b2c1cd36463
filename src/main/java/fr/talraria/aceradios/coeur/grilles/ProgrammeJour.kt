package fr.talraria.aceradios.coeur.grilles

/**
 * Une émission d'un programme du jour.
 */
data class ProgrammeJour(
    val debut: Long,
    val fin: Long,
    val titre: String,
    val animateur: String? = null,
    val image: String? = null,
    val lien: String? = null,
    val ecoute: Boolean = false
)
