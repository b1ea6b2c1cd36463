package fr.talraria.aceradios.coeur

/**
 * Les nouveautés d'une version publiée : ses points et ce qu'il y a à vérifier.
 */
data class VersionNouveautes(
    val version: String,
    val date: String,
    val points: List<PointNouveaute>,
    /** Éléments à vérifier ; vide par défaut. */
    val verifier: List<String> = emptyList(),
)
