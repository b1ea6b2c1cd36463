package fr.talraria.aceradios.coeur

/** Un morceau diffusé sur une [station] : nombre de passages et dernier passage (s). */
data class TitreDiffuse(
    val artiste: String,
    val titre: String,
    val station: String,
    val fois: Int,
    val dernier: Long,
    val annee: Int? = null,
)
