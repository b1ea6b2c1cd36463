package fr.talraria.aceradios.coeur

/** Suite à donner à un code de liaison ([ConfirmationLiaison.demarche]). */
sealed interface DemarcheLiaison {
    /** Demander l'aperçu du compte avant de relier. */
    data object DemanderApercu : DemarcheLiaison

    /** Refus, avec le message à afficher. */
    data class Refus(val message: String) : DemarcheLiaison
}
