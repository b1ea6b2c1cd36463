package fr.talraria.aceradios.coeur.emissions

/**
 * Une plage de publicité d'un épisode, bornes en millisecondes. [confiance] (0 à 1) ne vient que du
 * serveur : les autres sources sont sûres. [origine] est la source annoncée par le serveur.
 */
data class PlagePub(
    val debutMs: Long,
    val finMs: Long,
    val source: SourcePub,
    val confiance: Double = 1.0,
    val origine: String? = null,
)
