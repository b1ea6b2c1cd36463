package fr.talraria.aceradios.donnees

/** Un extrait déjà identifié ; `origine` vaut "local" par défaut. */
data class ExtraitLocal(
    val num: Long = 0,
    val id: String,
    val artiste: String,
    val titre: String,
    val cle: String,
    val station: String? = null,
    val position: Int? = null,
    val duree: Int,
    val methode: String? = null,
    val le: Long,
    val origine: String = "local",
)
