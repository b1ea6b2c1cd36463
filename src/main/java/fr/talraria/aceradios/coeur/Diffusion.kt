package fr.talraria.aceradios.coeur

/** Un passage d'un titre : artiste, titre et début éventuel. */
data class Diffusion(
    val artiste: String,
    val titre: String,
    val debut: Long?,
)
