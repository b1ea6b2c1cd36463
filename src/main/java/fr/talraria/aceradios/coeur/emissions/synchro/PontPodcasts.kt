package fr.talraria.aceradios.coeur.emissions.synchro

import fr.talraria.aceradios.coeur.ElementSynchro

/**
 * Ce que le moteur de synchronisation des podcasts attend du service qui possède le lecteur et ses
 * données.
 */
interface PontPodcasts {
    /** Vrai si la synchronisation des podcasts peut avoir lieu. */
    fun autorise(): Boolean
    /** Vrai si un accord reste à envoyer. */
    fun accordAEnvoyer(): Boolean
    /** L'accord a été envoyé. */
    fun accordEnvoye()
    /** L'état du serveur ; null s'il est inconnu. */
    fun serveur(actif: Boolean?)
    /** Recaler l'horloge locale sur une mesure serveur. */
    fun recalerHorloge(serveurMs: Long?, localMs: Long)
    /** Vrai s'il faut tout relire. */
    fun relireTout(): Boolean
    /** Tout renvoyer au prochain envoi. */
    fun toutRenvoyer()
    /** Le site est trop ancien pour ce protocole. */
    fun siteTropAncien()
    /** Observer l'état local. */
    fun observer()
    /** Le prochain lot à envoyer. */
    fun preparerEnvois(): List<ElementSynchro>?

    /** Accuser réception du lot envoyé. */
    fun envoye(lot: List<ElementSynchro>)

    /** Appliquer les changements reçus du serveur. */
    fun recevoir(changements: List<ElementSynchro>)

    /** Un élément refusé par le serveur. */
    fun refuse(x: ElementSynchro)
}
