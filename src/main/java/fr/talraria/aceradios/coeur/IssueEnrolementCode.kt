package fr.talraria.aceradios.coeur

/**
 * Issue de l'enrôlement par code.
 */
sealed interface IssueEnrolementCode {
    /** Enrôlement réussi. */
    data class Reussi(val enrolement: ApiSite.Enrolement) : IssueEnrolementCode
    /** Enrôlement refusé, avec son code et son message. */
    data class Echec(val code: Int, val message: String) : IssueEnrolementCode
}
