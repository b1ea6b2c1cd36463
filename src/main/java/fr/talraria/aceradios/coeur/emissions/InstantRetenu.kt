package fr.talraria.aceradios.coeur.emissions

/** Un instant retenu : un moment d'une émission. */
data class InstantRetenu(
    /** Unique : clé série + instant + date. */
    val id: String,
    /** Clé de l'épisode ou de la série. */
    val cle: String,
    /** Titre de l'émission. */
    val emission: String,
    /** Titre de l'épisode. */
    val titre: String,
    /** L'instant retenu (position de lecture), en ms. */
    val tMs: Long,
    /** True si l'instant est exact ; False = instant deviné. */
    val exact: Boolean,
    /** Instant correspondant dans le fichier (ms), s'il est connu. */
    val fichierMs: Long?,
    /** Instant annoncé (ms), s'il est connu. */
    val annonceeMs: Long?,
    /** Note libre, vide si aucune. */
    val note: String,
    /** Date de retenue, en ms depuis l'époque. */
    val le: Long,
)
