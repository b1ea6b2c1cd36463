package fr.talraria.aceradios.coeur.emissions

/**
 * Décrit l'issue d'un problème de lecture / réseau.
 */
sealed interface IssueProbleme {
    /** Problème passager ; [attenteS] = attente en secondes, si connue. */
    data class Passager(val attenteS: Long?) : IssueProbleme

    /** Refus ; [inconnu] précise si la cause est inconnue. */
    data class Refuse(val inconnu: Boolean) : IssueProbleme

    /** Non autorisé. */
    data object NonAutorise : IssueProbleme

    /** Reçu ; [deja] indique s'il l'était déjà. */
    data class Recu(val deja: Boolean) : IssueProbleme
}
