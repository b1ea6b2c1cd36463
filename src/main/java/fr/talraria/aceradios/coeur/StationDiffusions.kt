package fr.talraria.aceradios.coeur

/** Décompte des diffusions d'une station, avec la dernière diffusion si elle est connue. */
data class StationDiffusions(
    val station: String,
    val nombre: Int,
    val derniere: String?,
    val nom: String,
    val groupe: String,
    val logo: String,
)
