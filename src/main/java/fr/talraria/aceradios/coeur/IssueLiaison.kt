package fr.talraria.aceradios.coeur

/**
 * Issue de la demande d'un code de partage de liaison.
 */
sealed interface IssueLiaison {
    /** Code créé ; [liaison] porte le code obtenu. */
    data class Code(val liaison: CodeLiaison) : IssueLiaison
    /** Demande échouée, avec le message à afficher. */
    data class Echec(val message: String) : IssueLiaison
}
