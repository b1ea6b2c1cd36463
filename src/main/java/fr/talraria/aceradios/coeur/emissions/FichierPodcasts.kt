/*
 * Bundles the followed entries, Double speeds keyed by string and the episodes into one immutable
 * value.
 */
package fr.talraria.aceradios.coeur.emissions

data class FichierPodcasts(
    val suivis: List<SuiviPodcasts>,
    val vitesses: Map<String, Double>,
    val episodes: List<EpisodePodcasts>,
)
