package fr.talraria.aceradios.coeur

/** Le calcul de « suivant a-t-il quelque chose à proposer de plus que ce que l'on entend ». */
object SuivantPropose {
    /** Un favori joignable autre que celui qui se joue. */
    fun radio(favoris: Collection<String>, disponibles: Set<String>, courante: String?) =
        favoris.any { it in disponibles && it != courante }

    /**
     * Un morceau de plus à l'écoute. Une file en préparation dit oui d'emblée ; sinon, il faut un
     * morceau à venir autre que le courant.
     */
    fun file(courant: Long?, aVenir: List<Long?>, enPreparation: Boolean = false) =
        enPreparation || aVenir.any { it != null && it != courant }
}
