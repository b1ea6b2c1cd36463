package fr.talraria.aceradios.coeur.emissions

/** Les sauts avant et arrière du lecteur d'épisodes. */
object SautsLecture {
    const val MIN_S = 5
    const val MAX_S = 300

    /** Saut en avant réglé, borné à [MIN_S]..[MAX_S] secondes. */
    fun avant(s: Int): Int = s.coerceIn(MIN_S, MAX_S)

    /** Saut en arrière réglé, borné à [MIN_S]..[MAX_S] secondes. */
    fun arriere(s: Int): Int = s.coerceIn(MIN_S, MAX_S)

    /** Position après un saut de [sautMs] (négatif : en arrière), dans l'épisode ; durée 0 : inconnue. */
    fun cible(positionMs: Long, sautMs: Long, dureeMs: Long): Long {
        val cible = (positionMs + sautMs).coerceAtLeast(0L)
        return if (dureeMs > 0) cible.coerceAtMost(dureeMs) else cible
    }
}
