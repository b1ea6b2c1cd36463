/*
 * Holds the chosen reported episode, or null, and those to remove.
 */
package fr.talraria.aceradios.coeur.emissions

data class RetourReport(
    val entree: EpisodeReporte?,
    val aRetirer: List<EpisodeReporte>,
)
