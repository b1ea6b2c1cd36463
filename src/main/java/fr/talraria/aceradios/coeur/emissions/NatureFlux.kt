package fr.talraria.aceradios.coeur.emissions

/**
 * La nature d'un flux, telle que diagnostiquée à son examen.
 */
enum class NatureFlux {
    /**
     * Every entry but ILLISIBLE names a conclusion the examination reached.
     */
    PODCAST,

    RESEAU,

    PAS_UN_PODCAST,

    /** Rien à conclure. */
    ILLISIBLE
}
