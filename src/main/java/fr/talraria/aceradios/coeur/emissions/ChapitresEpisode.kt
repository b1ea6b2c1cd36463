/*
 * Helps with an episode's chapters. It spots ad chapters by their title and turns each one into an
 * ad range that ends where the next chapter starts. Ranges with an implausible length are dropped.
 * It also finds the start of the previous or next chapter for skipping. precedent ignores starts
 * within MARGE_PRECEDENT_MS of the position, so pressing it just after a chapter starts goes one
 * chapter further back.
 */
package fr.talraria.aceradios.coeur.emissions

/** Les chapitres d'un épisode : navigation, et les plages de pub qu'ils annoncent. */
object ChapitresEpisode {
    /** Une plage de pub plus courte, ou plus longue, n'est pas crédible (en ms). */
    const val PUB_MIN_MS = 3_000L
    /**
     * 600000 ms is ten minutes.
     */
    const val PUB_MAX_MS = 600_000L

    /** Avant ce délai dans un chapitre, « précédent » remonte au chapitre d'avant. */
    const val MARGE_PRECEDENT_MS = 3_000L

    /**
     * The pattern is run on text from ClasseurEpisodes.normaliser, which is lowercase and has no
     * accents. The non-letter borders keep words whole, so "republique" and "roads" do not match.
     */
    private val PUB = Regex("(^|[^a-z])(pubs?|publicites?|sponsors?|sponsorise|parrainages?|ads?|advert\\w*)([^a-z]|$)")

    /** Le titre annonce une pub. */
    fun titreDePub(titre: String): Boolean = PUB.containsMatchIn(ClasseurEpisodes.normaliser(titre))

    /** Plage de durée crédible, et dans l'épisode quand sa durée est connue. */
    fun raisonnable(p: PlagePub, dureeMs: Long?): Boolean =
        p.finMs - p.debutMs in PUB_MIN_MS..PUB_MAX_MS && (dureeMs == null || p.finMs <= dureeMs)

    /** Chaque chapitre de pub, du début au chapitre suivant (ou à la fin de l'épisode). */
    fun plagesPub(chapitres: List<Chapitre>, dureeMs: Long?, source: SourcePub): List<PlagePub> {
        // Sorting first guarantees that the next item is the chapter that really follows, whatever
        // order the input had.
        val tries = chapitres.sortedBy { it.debutMs }
        return tries.mapIndexedNotNull { i, c ->
            if (!titreDePub(c.titre)) return@mapIndexedNotNull null
            // The last chapter ends at the episode duration. If the duration is unknown, that
            // chapter is dropped.
            val fin = tries.getOrNull(i + 1)?.debutMs ?: dureeMs ?: return@mapIndexedNotNull null
            // Example: an ad chapter at 60000 followed by another chapter at 90000 gives a 30 s
            // range, which is kept. A 2000 ms range is dropped.
            PlagePub(c.debutMs, fin, source).takeIf { raisonnable(it, dureeMs) }
        }
    }

    /** Début du chapitre précédent ; au début d'un chapitre, celui d'avant. Null : aucun. */
    fun precedent(chapitres: List<Chapitre>, positionMs: Long): Long? =
        chapitres.map { it.debutMs }.filter { it < positionMs - MARGE_PRECEDENT_MS }.maxOrNull()

    /** Début du chapitre suivant, ou null. */
    fun suivant(chapitres: List<Chapitre>, positionMs: Long): Long? =
        chapitres.map { it.debutMs }.filter { it > positionMs }.minOrNull()
}
