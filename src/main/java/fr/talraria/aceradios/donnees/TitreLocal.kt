package fr.talraria.aceradios.donnees

/**
 * Un titre entendu dans l'application, enregistré localement.
 */
data class TitreLocal(
    val num: Long = 0,
    val station: String,
    val artiste: String,
    val titre: String,
    val cle: String,
    val debut: Long,
    val fin: Long? = null,
    val methode: String? = null,
    val origine: String = "local",
    val pochette: String? = null,
)
