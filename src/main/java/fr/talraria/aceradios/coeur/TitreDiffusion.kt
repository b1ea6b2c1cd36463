package fr.talraria.aceradios.coeur

/** Diffusion d'un morceau sur une station : nombre de passages et dernier passage (s). */
data class TitreDiffusion(
    val artiste: String,
    val titre: String,
    val fois: Int,
    val dernier: Long,
)
