package fr.talraria.aceradios.lecture

/** Phase d'un canal écouté. */
enum class Phase {
    /**
     * Order sets ordinal values; reordering changes anything that relies on them.
     */
    ECOUTE,
    RECHERCHE,
    RECONNU,
    ECHEC,
    REFUSEE,
}
