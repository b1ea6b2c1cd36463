package fr.talraria.aceradios.coeur.emissions

/** Que faire des pubs d'un épisode en lecture : règles pures, sans lecteur. */
object SautPub {
    /** Un générique plus court n'est pas condensé mais sauté. */
    const val GENERIQUE_MIN_MS = 3_000L

    /** La lecture est finie : lecteur arrêté en fin, ou position au bout de la durée connue. */
    fun termine(positionMs: Long, dureeMs: Long?, fini: Boolean): Boolean =
        fini || (dureeMs != null && dureeMs > 0 && positionMs >= dureeMs)

    /** Traitée d'office : pas encore sautée et assez sûre. */
    private fun dOffice(p: PlagePub, sautees: Set<Long>, saut: Double) = p.debutMs !in sautees && p.confiance >= saut

    /** Les plages à condenser d'avance, en mode [ModePubs.CONDENSER] seulement. */
    fun automatiques(plages: List<PlagePub>, mode: ModePubs, sautees: Set<Long>, saut: Double, propose: Double): List<PlagePub> =
        if (mode != ModePubs.CONDENSER) emptyList() else plages.filter { dOffice(it, sautees, saut) && it.confiance >= propose }

    /**
     * La plage où se trouve [positionMs] : sautée ou condensée d'office selon le [mode] si elle est assez sûre,
     * sinon proposée si elle dépasse le seuil [propose] ; une plage déjà sautée est seulement proposée.
     */
    fun decider(plages: List<PlagePub>, positionMs: Long, mode: ModePubs, sautees: Set<Long>, saut: Double, propose: Double): DecisionPub {
        val plage = plages.firstOrNull { positionMs >= it.debutMs && positionMs < it.finMs } ?: return DecisionPub.Rien
        return when {
            mode != ModePubs.RIEN && dOffice(plage, sautees, saut) ->
                if (mode == ModePubs.SAUTER) DecisionPub.Sauter(plage, plage.finMs) else DecisionPub.Condenser(plage, plage.finMs)
            plage.confiance >= propose -> DecisionPub.Proposer(plage)
            else -> DecisionPub.Rien
        }
    }

    /** Le générique qui finit à [debutMs] est condensé en mode condenser s'il est assez long, sinon sauté. */
    fun gestePourGenerique(mode: ModePubs, debutMs: Long): GestePub =
        if (mode == ModePubs.CONDENSER && debutMs >= GENERIQUE_MIN_MS) GestePub.CONDENSER else GestePub.SAUTER
}
