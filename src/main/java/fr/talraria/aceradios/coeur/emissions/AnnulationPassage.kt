/*
 * Records an episode change with the snapshots and playback position needed to undo it, and says
 * whether the undo is still offered.
 */
package fr.talraria.aceradios.coeur.emissions

/**
 * Un passage d'épisode, encore annulable pendant les [DUREE_MS] qui suivent [le].
 * [instantane] est l'état au moment du passage, [apres] celui d'après
 * (par défaut le même). [positionMs] est la position de lecture au moment du passage.
 */
data class AnnulationPassage(
    val le: Long,
    val message: String,
    val instantane: InstantaneEcoute,
    val emission: String,
    val episode: String,
    val positionMs: Long = 0L,
    val apres: InstantaneEcoute = instantane,
) {
    /**
     * True when now minus le is between 0 and DUREE_MS inclusive: with le = 1000, 16000 gives
     * true, 16001 false, and 500 false.
     */
    fun encoreProposee(maintenantMs: Long) = maintenantMs - le in 0..DUREE_MS

    companion object {
        const val DUREE_MS = 15_000L
    }
}
