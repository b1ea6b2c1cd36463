/*
 * Recomputes an episode's content start and end after some detected ad ranges are rejected.
 * apresRetrait checks whether each raw bound lies within TOLERANCE_MS of a rejected ad. If it
 * does, the bound is rebuilt from the kept ads plus the credits range: tete chains ranges forward
 * from 0, and queue chains them backward from the duration. Bounds that touch no rejected ad are
 * returned unchanged.
 */
package fr.talraria.aceradios.coeur.emissions

import kotlin.math.abs

/**
 * Les bornes du contenu d'un épisode quand des pubs de l'analyse sont écartées : une borne posée au
 * bord d'une pub écartée est refaite à partir des pubs retenues et du générique ; les autres restent.
 */
object BornesContenu {
    /** Écart toléré entre deux plages qui se suivent, et entre une borne et une pub (ms). */
    const val TOLERANCE_MS = 1_000L

    fun apresRetrait(
        pubs: List<PlagePub>,
        retenues: List<PlagePub>,
        generique: LongRange?,
        duree: Long?,
        debutBrut: Long?,
        finBrute: Long?,
    ): Pair<Long?, Long?> {
        // Membership uses PlagePub equality, so an ad counts as kept only when an equal value is
        // present in retenues.
        val retirees = pubs.filterNot { it in retenues }
        val plages = retenues.map { it.debutMs..it.finMs } + listOfNotNull(generique)
        // The start is rebuilt when it sits at the end of a rejected ad; a null start stays null.
        val debut = if (debutBrut != null && retirees.any { abs(it.finMs - debutBrut) <= TOLERANCE_MS }) tete(plages) else debutBrut
        // The end is rebuilt when it sits at the start of a rejected ad; a null end stays null.
        val fin = if (finBrute != null && retirees.any { abs(it.debutMs - finBrute) <= TOLERANCE_MS }) queue(plages, duree) else finBrute
        return debut to fin
    }

    /** La fin de la suite de plages qui part du début ; null si aucune. */
    private fun tete(plages: List<LongRange>): Long? {
        var curseur = 0L
        for (p in plages.sortedBy { it.first }) {
            // Stops at the first gap wider than the tolerance. Example: 0..5000 then 5800..9000
            // chain together to 9000, and a further range starting at 12000 is not reached.
            if (p.first > curseur + TOLERANCE_MS) break
            curseur = maxOf(curseur, p.last)
        }
        // Nothing joined from 0 leaves the cursor at 0, which gives null.
        return curseur.takeIf { it > 0 }
    }

    /** Le début de la suite de plages qui mène à la fin ; null si aucune ou durée inconnue. */
    private fun queue(plages: List<LongRange>, duree: Long?): Long? {
        duree ?: return null
        var curseur: Long = duree
        for (p in plages.sortedByDescending { it.last }) {
            // Stops at the first gap wider than the tolerance, moving backward. Example: duration
            // 60000 and a range 55000..59500 chain together, because 59500 is not below 59000,
            // which moves the cursor to 55000.
            if (p.last < curseur - TOLERANCE_MS) break
            curseur = minOf(curseur, p.first)
        }
        // If nothing reached the end of the episode, the cursor is still at the duration, which
        // gives null.
        return curseur.takeIf { it < duree }
    }
}
