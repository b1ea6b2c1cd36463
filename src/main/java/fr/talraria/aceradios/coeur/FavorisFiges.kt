package fr.talraria.aceradios.coeur

/**
 * Ensemble d'ids favoris figé : il ne change qu'à l'appel de [rafraichir]. [retirees] donne les ids figés
 * qui ne sont plus favoris. Le Volatile permet de lire [fige] depuis un autre thread.
 */
class FavorisFiges(initial: Set<String>) {
    /** Ensemble figé courant. */
    @Volatile var fige: Set<String> = initial
        private set

    /** Recapture l'ensemble. Renvoie si la valeur a effectivement changé. */
    fun rafraichir(vivants: Set<String>): Boolean {
        // Sets compare by content, so a new set with the same ids reports no change.
        val change = vivants != fige
        // Assigned even when unchanged. Only this method writes fige.
        fige = vivants
        return change
    }

    /** Pour le groupe « favoris » : ids figés absents de [vivants] ; vide pour tout autre groupe. */
    fun retirees(vivants: Set<String>, groupe: String): Set<String> =
        if (groupe == "favoris") fige - vivants else emptySet()
}
