package fr.talraria.aceradios.coeur

/** La suite que demande un résultat, en dehors du succès et de l'échec franc. */
enum class Suite {
    /** Abandonner de suite. */
    RETIREE,

    /** Réessayer. */
    REESSAYER,

    /** Ne pas conclure : mettre en attente. */
    SUSPENDRE,
}
