package fr.talraria.aceradios.coeur

import fr.talraria.aceradios.coeur.emissions.MediaIdEmission

/**
 * Cœur pur des décisions d'écoute du téléphone : sans Android, testable à part.
 */
object DemandeEcoute {

    /** Que faire d'une demande d'écoute. */
    enum class Action {
        /** Service non relié : attendre. */
        ATTENDRE,
        /** Le média courant est déjà celui demandé et reste jouable : reprendre. */
        REPRENDRE,
        /** Sinon : charger le média demandé. */
        CHARGER,
    }

    /**
     * Décide de l'action pour une demande d'écoute.
     *
     *  - [relie] faux ⇒ ATTENDRE ;
     *  - [courant] égal à [demande] et [jouable] ⇒ REPRENDRE ;
     *  - sinon ⇒ CHARGER.
     */
    fun action(
        relie: Boolean,
        courant: String?,
        demande: String,
        jouable: Boolean,
    ): Action = when {
        // This check comes first: an unlinked service waits even when the requested media is
        // already current.
        !relie -> Action.ATTENDRE
        // Equal ids are not enough: a current media that is no longer playable is reloaded. A null
        // courant never matches.
        courant == demande && jouable -> Action.REPRENDRE
        else -> Action.CHARGER
    }

    /**
     * Ramène le média courant d'un groupe à l'identifiant [demande] :
     *  - média appartenant aux [membres] du groupe ⇒ [demande] ;
     *  - sinon, ou sans membres, ou média non reconnu ⇒ [courantMembre] inchangé.
     */
    fun courantPourGroupe(
        courantMembre: String?,
        demande: String,
        membres: Collection<String>,
    ): String? {
        // With no members or no current media, there is nothing to map, so the input is returned
        // as is.
        if (membres.isEmpty() || courantMembre == null) return courantMembre
        // An id that MediaIdEmission.de does not recognise is kept unchanged.
        val media = MediaIdEmission.de(courantMembre) ?: return courantMembre
        // A member's media becomes the group id, so action() can match the group demand and
        // resume.
        return if (membres.contains(media)) demande else courantMembre
    }
}
