package fr.talraria.aceradios.coeur

/** Station citée par son nom, avec son groupe et son logo s'ils sont connus. */
data class StationCitee(
    val nom: String,
    val groupe: String?,
    val logo: String?,
)
