package fr.talraria.aceradios.coeur.emissions

/**
 * Un contenu entendu, daté par [le] :
 *
 * - [Episode] est l'écoute d'un épisode ;
 * - [Radio] est une écoute de radio en direct.
 */
sealed interface EntreeEcoute {
    val le: Long

    /**
     * le always comes from the wrapped listen, so the two cannot disagree.
     */
    data class Episode(val ecoute: EpisodeEcoute) : EntreeEcoute {
        override val le: Long
            get() = ecoute.le
    }

    data class Radio(val station: String, override val le: Long) : EntreeEcoute
}
