package fr.talraria.aceradios.coeur

/**
 * Ce qu’un partage peut montrer : le titre en cours et les morceaux aimés.
 */
data class ContextePartage(
    /** Titre en cours, ou null. */
    val enCours: Titre? = null,
    /** Morceaux aimés. Vide par défaut. */
    val aimes: List<Titre> = emptyList()
)
