package fr.talraria.aceradios.mymusic

import fr.talraria.aceradios.coeur.EtatMyMusic
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse

/** Les propositions de listes à myMusic, pour toute l'application. */
class EnvoiListes(private val client: ClientMyMusic) {

    fun etat(): EtatMyMusic = client.etat()

    fun disponible(): Boolean = etat().pret

    /** Propose [liste] ; une liste nulle (aucun titre) est refusée sans rien envoyer. */
    fun proposer(liste: ListeDemandee?, rappel: (Reponse) -> Unit = {}) {
        if (liste == null) rappel(Reponse.refusee("aucun_titre")) else client.proposer(liste, rappel)
    }
}
