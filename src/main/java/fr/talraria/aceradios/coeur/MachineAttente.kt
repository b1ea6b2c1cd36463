package fr.talraria.aceradios.coeur

/**
 * L'automatisme du mode Attente, en logique pure : à partir des événements de
 * lecture et de l'heure donnée, il dit via [EtatAttente] quoi afficher et quoi
 * faire côté son.
 *
 * Cycle : [connexion] ou [accrocheJusqua] ouvrent une attente accrochée,
 * [pubDetectee] ouvre une attente de pub, [coupure] une attente de
 * reconnexion ; [titreRecu], [finPubAnnoncee], [reprise] et l'horloge les
 * referment. [ecouterMaintenant] coupe toute attente en cours.
 */
class MachineAttente(var reglages: ReglagesAttente = ReglagesAttente()) {

    /**
     * Set on the first coupure only; later cuts keep the earliest start.
     */
    private var debutReconnexion: Long? = null

    private var finPub: Long? = null
    private var debutPub: Long? = null
    private var pubVue = false

    /** L'attente en cours est-elle accrochée (préroll ou fin connue) ? */
    private var accroche = false

    /** La lecture se connecte : un préroll de 1 à 120 s ouvre une attente
     *  accrochée, si aucune pub n'est déjà en cours. */
    fun connexion(maintenant: Long, prerollS: Int?) {
        // A preroll outside 1–120 s is ignored. A wait already in progress (finPub set) is never
        // overwritten here.
        val avance = prerollS?.takeIf { it in 1..120 }
        if (avance != null && finPub == null) {
            debutPub = maintenant
            finPub = maintenant + avance * 1000L
            accroche = true
        }
    }

    /** La lecture s'accroche jusqu'à [fin] : l'attente en cours est remplacée
     *  par une attente accrochée sur cette fin. */
    fun accrocheJusqua(maintenant: Long, fin: Long?) {
        // Any wait is cleared first, so a null or past fin leaves no wait at all.
        terminerPub()
        if (fin != null && fin > maintenant) {
            debutPub = maintenant
            finPub = fin
            accroche = true
        }
    }

    /**
     * Une pub est détectée. Sans attente en cours, l'attente dure [dureeMs]
     * (entre 1 et 120 s), ou 90 s à défaut. Pendant une attente, une durée
     * connue fixe la nouvelle fin à partir de maintenant.
     */
    fun pubDetectee(maintenant: Long, dureeMs: Long?) {
        // A duration outside 1–120 s counts as unknown. A new wait is never accrochée. During a
        // wait, accroche is kept and the end restarts from now, for example 30_000 gives now + 30
        // s.
        val duree = dureeMs?.takeIf { it in 1_000L..120_000L }
        if (finPub == null) {
            accroche = false
            debutPub = maintenant
            finPub = maintenant + (duree ?: REPLI_MS)
            pubVue = true
        } else {
            pubVue = true
            if (duree != null) {
                if (debutPub == null) debutPub = maintenant
                finPub = maintenant + duree
            }
        }
    }

    /** Fin de pub annoncée : l'attente se termine. */
    fun finPubAnnoncee() = terminerPub()

    /** Une pub non accrochée est-elle en cours ? */
    fun pubEnEcoute(maintenant: Long): Boolean {
        val etat = etat(maintenant)
        return etat.raison == RaisonAttente.PUB && !etat.accroche
    }

    /** Un titre est passé : si une pub a été vue, l'attente se termine. */
    fun titreRecu() {
        // Waits opened by connexion or accrocheJusqua set no pubVue, so a title does not end them.
        if (pubVue) terminerPub()
    }

    private fun terminerPub() {
        finPub = null
        debutPub = null
        pubVue = false
        accroche = false
    }

    /** La lecture s'est coupée : commence le compte de la reconnexion. */
    fun coupure(maintenant: Long) {
        if (debutReconnexion == null) debutReconnexion = maintenant
    }

    /** Le flux est revenu : on efface l'attente de reconnexion. */
    fun reprise() { debutReconnexion = null }

    /** « Rejouer » : on coupe l'attente en cours ET toute reconnexion en
     *  décompte. */
    fun ecouterMaintenant() {
        terminerPub()
        debutReconnexion = null
    }

    /**
     * Reading the state can change it: once maintenant reaches finPub, the wait is cleared.
     */
    fun etat(maintenant: Long): EtatAttente {
        // La fin d'une pub s'efface d'elle-même à l'arrivée du délai.
        finPub?.let { if (maintenant >= it) terminerPub() }

        // delai is in seconds, clamped to 0–10, for example 2.5 gives 2500 ms.
        val delaiMs = (reglages.delai.coerceIn(0.0, 10.0) * 1000).toLong()

        // La reconnexion prime : si la lecture est coupée, on le dit.
        debutReconnexion?.let { debut ->
            val aiguillonner = reglages.surReconnexion
                && reglages.son != "aucun"
                && maintenant - debut >= delaiMs
            // Reconnection wins over any pub wait; the pending pub end is still reported.
            return EtatAttente(RaisonAttente.RECONNEXION, false, aiguillonner, finPub)
        }

        // An accrochée wait ignores modePub.
        return finPub?.let { fin ->
            if (accroche) {
                // Attente accrochée : ni musique, ni aiguillon, ni baisse du volume.
                EtatAttente(RaisonAttente.PUB, false, false, fin, accroche = true)
            } else when (reglages.modePub) {
                // The reminder starts once delaiMs has elapsed since debutPub. A null debutPub
                // counts as no time elapsed.
                ModePub.MUSIQUE -> EtatAttente(
                    raison = RaisonAttente.PUB,
                    radioMuette = true,
                    son = reglages.son != "aucun" &&
                        maintenant - (debutPub ?: maintenant) >= delaiMs,
                    finPubMs = fin,
                )
                ModePub.BAISSER -> EtatAttente(RaisonAttente.PUB, false, false, fin, true)
                ModePub.RIEN, ModePub.SUIVANT -> EtatAttente(RaisonAttente.PUB, false, false, fin)
            }
        } ?: EtatAttente.REPOS
    }

    companion object {
        /** Durée d'attente d'une pub dont on ne connaît pas la durée. */
        private const val REPLI_MS = 90_000L
    }
}
