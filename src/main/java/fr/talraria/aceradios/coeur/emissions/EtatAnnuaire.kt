package fr.talraria.aceradios.coeur.emissions

/** État d'une page de l'annuaire d'émissions. */
sealed interface EtatAnnuaire {
    /** Page remplie de [nombre] réponses — zéro aussi. */
    data class Reponses(val nombre: Int) : EtatAnnuaire

    /** Annuaire non configuré. */
    data object NonConfigure : EtatAnnuaire

    /** Annuaire indisponible. */
    data object Indisponible : EtatAnnuaire
}
