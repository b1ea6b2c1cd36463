package fr.talraria.aceradios.mymusic

/**
 * Le relais myMusic pendant une coupure : proposé une fois par coupure, il garde la main tant
 * que la proposition attend sa réponse ou a été acceptée ; refusé ou resté muet, le son libre de
 * droits prend le relais.
 */
class AttenteMyMusic {

    enum class Etat { AUCUNE, PROPOSEE, ACCEPTEE, REFUSEE, SANS_RELAIS }

    var etat = Etat.AUCUNE
        private set

    /** Vrai si myMusic s'occupe de l'attente : aucun son ne doit partir. */
    val deleguee: Boolean get() = etat == Etat.PROPOSEE || etat == Etat.ACCEPTEE

    /** Vrai s'il faut proposer maintenant : le lecteur est disponible et rien n'a été proposé pour cette coupure. */
    fun aProposer(disponible: Boolean): Boolean {
        if (!disponible || etat != Etat.AUCUNE) return false
        etat = Etat.PROPOSEE
        return true
    }

    /** La réponse de myMusic ; ignorée si la coupure a pris fin entretemps. */
    fun reponse(acceptee: Boolean) {
        if (etat == Etat.PROPOSEE) etat = if (acceptee) Etat.ACCEPTEE else Etat.REFUSEE
    }

    /** myMusic a accepté sans jouer : le son libre de droits reprend. */
    fun sansRelais() {
        etat = Etat.SANS_RELAIS
    }

    fun finDeCoupure() {
        etat = Etat.AUCUNE
    }
}
