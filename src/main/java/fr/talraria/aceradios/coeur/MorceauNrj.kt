package fr.talraria.aceradios.coeur

/** Un morceau du flux NRJ, avec son début et sa fin en millisecondes. */
data class MorceauNrj(
    val debutMs: Long,
    val finMs: Long,
    val artiste: String,
    val titre: String,
    val code: String,
    val type: String,
)
