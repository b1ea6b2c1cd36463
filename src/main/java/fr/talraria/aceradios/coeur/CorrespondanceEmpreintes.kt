package fr.talraria.aceradios.coeur

/**
 * Correspondance des empreintes : les lignes de l'index entrent par une fonction, les décomptes
 * de votes donnent les scores, puis le choix d'un morceau.
 */
object CorrespondanceEmpreintes {
    /** Votes au meilleur décalage ([delta]) d'un extrait. */
    data class Score(val score: Int, val delta: Int)

    /** Le meilleur morceau doit avoir au moins ce multiple des votes du second. */
    const val RAPPORT = 2

    /**
     * Un hash présent dans plus de lignes que ce seuil ne départage pas les morceaux : il ne vote
     * pas.
     */
    const val HASH_FREQUENT = 500

    /** Votes minimaux au meilleur décalage pour nommer un morceau. */
    const val SEUIL = 25

    /**
     * Vote : les lignes donnent le décalage de chaque hash de référence ; l'écart avec le décalage
     * de la requête est compté par extrait. Une rencontre est réelle quand ces écarts dessinent un
     * pic, mesuré ici sur la fenêtre glissante de deux classes (le pic déborde souvent d'une
     * classe). Les hashes vus dans plus de [HASH_FREQUENT] lignes ne votent pas.
     */
    fun scorer(
        requete: List<Empreinte>,
        lignes: (Int) -> List<Pair<Long, Int>>,
    ): Map<Long, Score> {
        val votes = HashMap<Long, HashMap<Int, Int>>()
        // An equal fingerprint met again is skipped, so repeats in the query never vote twice.
        val vus = HashSet<Empreinte>()
        // Cache des lignes par hash : beaucoup d'empreintes partagent les mêmes hashes.
        val cache = HashMap<Int, List<Pair<Long, Int>>>()
        for (e in requete) {
            if (!vus.add(e)) continue
            val hits = cache.getOrPut(e.hash) { lignes(e.hash) }
            // A hash with no lines, or more than HASH_FREQUENT of them, casts no vote.
            if (hits.isEmpty() || hits.size > HASH_FREQUENT) continue
            for ((pisteId, decalageRef) in hits) {
                // The key is the reference offset minus the query offset: a true match keeps
                // piling votes on one delta.
                votes
                    .getOrPut(pisteId) { HashMap() }
                    .merge(decalageRef - e.decalage, 1, Int::plus)
            }
        }
        // Each delta scores its own votes plus those of delta + 1; on a tie the smaller delta
        // wins. Example: votes {10: 20, 11: 8, 12: 3} give scores 28, 11 and 3, so Score(28, 10).
        // Every extract here has at least one vote, so maxWith always has an element.
        return votes.mapValues { (_, votesParDecalage) ->
            votesParDecalage.keys.map { d -> Score(votesParDecalage.getValue(d) + (votesParDecalage[d + 1] ?: 0), d) }
                .maxWith(compareBy<Score> { it.score }.thenByDescending { it.delta })
        }
    }

    /** Morceau retenu, avec le score, le décalage et l'extrait de son meilleur vote. */
    data class Choix(val morceau: String, val score: Int, val delta: Int, val extrait: Long)

    fun choisir(scores: Map<Long, Score>, morceauDe: (Long) -> String?): Choix? {
        val meilleurParMorceau = HashMap<String, Pair<Score, Long>>()
        for ((pisteId, score) in scores) {
            val morceau = morceauDe(pisteId) ?: continue
            // Only the best extract per song is kept; on equal scores the first one seen stays.
            if (meilleurParMorceau[morceau]?.first?.let { score.score <= it.score } == true) continue
            meilleurParMorceau[morceau] = score to pisteId
        }
        // Score décroissant, puis nom du morceau : à score égal, le départage ne dépend pas de
        // l'ordre de la table.
        val classes = meilleurParMorceau.entries.sortedWith(compareBy({ -it.value.first.score }, { it.key }))
        val (morceau, paire) = classes.firstOrNull() ?: return null
        val (meilleur, pisteId) = paire
        // On ne nomme qu'un morceau au-dessus de [SEUIL] et nettement devant le second (au moins
        // [RAPPORT] fois ses votes).
        val deuxieme = classes.getOrNull(1)?.value?.first?.score ?: 0
        /**
         * Example: best 30 and second 16 gives 30 < 32, so no song is named. With no second song,
         * only SEUIL applies.
         */
        if (meilleur.score < SEUIL || meilleur.score < RAPPORT * deuxieme) return null
        return Choix(morceau, meilleur.score, meilleur.delta, pisteId)
    }

    /** La position apprise, décalée du delta converti par le facteur 0,032. */
    fun position(positionAppris: Int?, delta: Int): Int? = positionAppris?.plus(Math.round(delta * 0.032).toInt())
}
