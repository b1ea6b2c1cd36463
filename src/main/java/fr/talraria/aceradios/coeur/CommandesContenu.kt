package fr.talraria.aceradios.coeur

/**
 * Décisions pures des commandes de contenu.
 */

object CommandesContenu {
    /** Les sauts (suivant/précédent) ne sont annoncés qu'hors radio en direct. */
    fun sautsAnnonces(radioEnDirect: Boolean): Boolean = !radioEnDirect
}
