package fr.talraria.aceradios.coeur

/**
 * Ce qui ressort d'un signalement de pub.
 */
sealed interface ResultatSignalementPub {
    /** Signalement enregistré. [validee] = la pub est validée. */
    data class Enregistre(val id: Long, val validee: Boolean, val signalements: Int) : ResultatSignalementPub

    /** Cette pub est déjà connue. */
    data class DejaConnue(val id: Long?, val raison: String) : ResultatSignalementPub

    /** C'est un morceau de musique connu, pas une pub. */
    data object MorceauConnu : ResultatSignalementPub

    /**
     * Unlike the AudD error, this carries no flag telling whether a retry could succeed.
     */
    data class Erreur(val code: Int, val message: String) : ResultatSignalementPub
}
