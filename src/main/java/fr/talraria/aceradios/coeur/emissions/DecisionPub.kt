package fr.talraria.aceradios.coeur.emissions

/** Ce que [SautPub.decider] fait de la position courante. */
sealed interface DecisionPub {
    data object Rien : DecisionPub
    data class Proposer(val plage: PlagePub) : DecisionPub
    data class Sauter(val plage: PlagePub, val versMs: Long) : DecisionPub
    data class Condenser(val plage: PlagePub, val versMs: Long) : DecisionPub
}
