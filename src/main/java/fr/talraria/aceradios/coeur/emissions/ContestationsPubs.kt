package fr.talraria.aceradios.coeur.emissions

/**
 * Les contestations d'un épisode : les pubs que l'auditeur a jugé fausses et que
 * la diffusion doit ignorer.
 */
object ContestationsPubs {

    /** Vrai si la plage recoupe l'une des contestations. */
    fun contestee(plage: PlagePub, contestees: List<PlageContestee>): Boolean =
        contestees.any { recoupe(plage.debutMs, plage.finMs, it) }

    /** Les plages tenues pour vraies : ce que la diffusion retient. */
    fun actives(plages: List<PlagePub>, contestees: List<PlageContestee>): List<PlagePub> =
        if (contestees.isEmpty()) plages else plages.filterNot { contestee(it, contestees) }

    /** La contestation qui recoupe une pub, ou `null`. */
    fun trouver(plage: PlagePub, contestees: List<PlageContestee>): PlageContestee? =
        contestees.firstOrNull { recoupe(plage.debutMs, plage.finMs, it) }

    /** Contester une pub : la nouvelle contestation remplace celles qu'elle recoupe. */
    fun ajouter(contestees: List<PlageContestee>, nouvelle: PlageContestee): List<PlageContestee> =
        contestees.filterNot { recoupe(nouvelle.debutMs, nouvelle.finMs, it) } + nouvelle

    /** Défaire une contestation. */
    fun retirer(contestees: List<PlageContestee>, plage: PlageContestee): List<PlageContestee> =
        contestees.filterNot { it == plage }

    /**
     * Plus de la moitié de la plus courte des deux se trouve recouverte par l'autre.
     */
    private fun recoupe(debut: Long, fin: Long, c: PlageContestee): Boolean {
        // Negative or zero when the ranges do not touch, so disjoint ranges never match.
        val superpose = minOf(fin, c.finMs) - maxOf(debut, c.debutMs)
        // Strictly more than half of the shorter range: an ad at 0–10000 and a contestation at
        // 4000–12000 overlap by 6000, and 12000 > 8000, so they match. Exactly half does not
        // count.
        return superpose > 0 && superpose * 2 > minOf(fin - debut, c.finMs - c.debutMs)
    }
}
