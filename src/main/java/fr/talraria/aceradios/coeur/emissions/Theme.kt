package fr.talraria.aceradios.coeur.emissions

/** Un genre avec son libellé, un nombre et ses visuels. */
data class Theme(
    val genre: String,
    val libelle: String,
    val nombre: Int,
    val visuels: List<String>,
)
