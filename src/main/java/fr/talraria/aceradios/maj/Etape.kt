package fr.talraria.aceradios.maj

/** Étape de la mise à jour. */
sealed interface Etape {
    /**
     * Repos is the default step of a fresh EtatMiseAJour.
     */
    data object Repos : Etape
    data object Verification : Etape
    data class Telechargement(val pourcent: Int) : Etape
    data object Installation : Etape
    data object Autorisation : Etape
}
