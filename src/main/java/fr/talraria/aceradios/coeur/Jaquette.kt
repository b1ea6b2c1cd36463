package fr.talraria.aceradios.coeur

/**
 * Jaquette retenue pour un titre : son adresse et sa provenance.
 *
 * [url] peut être nul : la provenance reste alors connue même sans image.
 */
data class Jaquette(
    val url: String?,
    val source: SourceJaquette,
)
