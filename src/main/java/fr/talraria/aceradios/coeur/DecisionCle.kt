package fr.talraria.aceradios.coeur

/**
 * Sealed, so a when on a decision must handle both Garder and Demander.
 */
sealed interface DecisionCle {
    /** L'état à conserver. */
    data class Garder(val etat: EtatCle) : DecisionCle

    /** Il faut redemander. */
    data object Demander : DecisionCle
}
