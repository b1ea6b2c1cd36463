package fr.talraria.aceradios.coeur

/**
 * Règle du retour système dans l'écran des réglages : [action] ne dépend que de ce qui est à
 * l'écran.
 */
object RetourReglages {
    /** Largeur à partir de laquelle la liste et le détail s'affichent sur deux colonnes. */
    const val LARGEUR_DEUX_COLONNES = 720

    /** Efface d'abord la recherche, puis ferme la rubrique ouverte (petit écran, hors lien), sinon quitte. */
    fun action(
        recherche: String,
        rubriqueOuverte: Boolean,
        grandEcran: Boolean,
        depuisLien: Boolean,
    ): ActionRetourReglages = when {
        // Order matters: a pending search is cleared first, even with a section open.
        recherche.isNotEmpty() -> ActionRetourReglages.EFFACER_RECHERCHE
        // On a wide screen both columns are visible, so back quits instead.
        rubriqueOuverte && !grandEcran && !depuisLien -> ActionRetourReglages.FERMER_RUBRIQUE
        else -> ActionRetourReglages.QUITTER
    }
}
