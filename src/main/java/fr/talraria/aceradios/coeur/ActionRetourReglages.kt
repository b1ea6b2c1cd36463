package fr.talraria.aceradios.coeur

/** La priorité du geste retour sur les réglages : dedans avant dehors. */
enum class ActionRetourReglages {
    /** Une recherche saisie est effacée. */
    EFFACER_RECHERCHE,

    /** On ferme la rubrique ouverte. */
    FERMER_RUBRIQUE,

    /** On quitte les réglages. */
    QUITTER,
}
