package fr.talraria.aceradios.coeur

/**
 * Issue de la lecture d'un code de liaison : un aperçu, un échec ou un code inconnu.
 */
sealed interface IssueApercu {
    /** L'aperçu de la liaison. */
    data class Apercu(val apercu: ApercuLiaison) : IssueApercu
    /** Code refusé, avec le message à afficher. */
    data class Echec(val message: String) : IssueApercu

    /** Code inconnu. */
    data object CodeInconnu : IssueApercu
}
