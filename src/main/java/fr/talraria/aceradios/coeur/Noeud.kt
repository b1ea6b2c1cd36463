package fr.talraria.aceradios.coeur

/**
 * Une entrée de navigation.
 */
data class Noeud(
    val id: String,
    val titre: String,
    val sousTitre: String? = null,
    val jouable: Boolean,
    val navigable: Boolean,
    val image: String? = null,
)
