package fr.talraria.aceradios.coeur

/** Ce que le site joue (une entrée du champ `en_cours` du contrat `en-cours.php`). */
data class EnCoursSite(
    val artiste: String,
    val titre: String,
    /** Epoch UNIX (s) du début du morceau — calcul du « il y a X min ». */
    val depuis: Long,
    val methode: String?,
    val pochette: String? = null,
    /** Année du morceau côté site ([Annee.valide]). Null si absente ou incohérente. */
    val annee: Int? = null,
    /**
     * Heure de fin prévue du morceau (epoch s), si le site la donne (champ `fin`).
     * Null si absente ou incohérente.
     */
    val fin: Long? = null,
)
