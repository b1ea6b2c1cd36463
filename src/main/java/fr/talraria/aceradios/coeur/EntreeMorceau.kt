package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Une entrée du tableau des morceaux reconnus.
 */
@Serializable
data class EntreeMorceau(
    val infos: InfosMorceau? = null,
    val introuvable: Boolean = false,
    val le: Long = 0L,
    val envoye: Boolean = false,
    val regle: Int = 1,
    val artiste: String = "",
    val titre: String = "",
)
