/*
 * Summarises the filtering of one feed: the episodes kept, how many were set aside and why, and
 * which rules applied; dernier skips kept episodes without a date.
 */
package fr.talraria.aceradios.coeur.emissions

data class BilanFlux(
    val etat: EtatFlux,
    val gardes: List<Episode>,
    val ecartes: Int,
    /** Le nombre d'épisodes écartés, par raison. */
    val raisons: Map<String, Int>,
    /** Les règles appliquées à ce flux. */
    val regles: ReglesEpisodes,
    /** Vrai si les règles ont été assouplies. */
    val assouplies: Boolean,
) {
    /** La date la plus récente parmi les épisodes gardés, ou null s'il n'y en a pas. */
    val dernier: Long? get() = gardes.mapNotNull { it.date }.maxOrNull()
}
