package fr.talraria.aceradios.coeur.emissions

/**
 * Dit si un épisode a déjà été écouté, sous forme de copie, dans une autre émission suivie.
 * Les copies sont reconnues par [CopiesEpisodes].
 */
class CopiesEcouteesAilleurs(
    entrees: List<EntreeDernierParu>,
    // Clés des paires de copies refusées (voir GrappesCopies.cleRefus).
    private val refus: Set<String> = emptySet(),
) {
    /** Les épisodes écoutés, indexés par clé de grappe, avec l'id du suivi qui les porte. */
    private val seaux: Map<String, List<Pair<String, Episode>>> = buildMap<String, MutableList<Pair<String, Episode>>> {
        for (parution in entrees) {
            for (episode in parution.episodes) {
                // Only listened episodes are indexed, so an unheard copy elsewhere never counts.
                if (!parution.suivi.estEcoute(episode)) continue
                // An episode is filed under each of its keys, so it can sit in several buckets. A
                // shared key only makes it a candidate.
                GrappesCopies.cles(episode).forEach { cle ->
                    getOrPut(cle) { mutableListOf() } += parution.suivi.id to episode
                }
            }
        }
    }

    /** Vrai si une copie de [ep] a été écoutée dans une autre émission que [emission], hors
     *  paires refusées. */
    fun copieEcoutee(emission: String, ep: Episode): Boolean {
        if (seaux.isEmpty()) return false
        // The follow with the same id is skipped, sontCopies makes the decision, and a refused
        // pair blocks even real copies.
        return GrappesCopies.cles(ep).any { cle ->
            seaux[cle].orEmpty().any { (autre, original) ->
                autre != emission &&
                    CopiesEpisodes.sontCopies(ep, original) &&
                    GrappesCopies.cleRefus(ep, original) !in refus
            }
        }
    }
}
