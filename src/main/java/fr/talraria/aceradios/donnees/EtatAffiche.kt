package fr.talraria.aceradios.donnees

/** L'état montré à l'écran. */
data class EtatAffiche(
    val possible: Boolean,
    val actif: Boolean,
    /** Horodatage du dernier passage, s'il y en a eu un. */
    val derniere: Long?,
    /** Le motif d'un échec, s'il y en a un. */
    val erreur: String?,
    val elements: Int,
    val enCours: Boolean,
    val suiviRefuse: Boolean = false,
)
