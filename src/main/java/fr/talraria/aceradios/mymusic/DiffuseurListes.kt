package fr.talraria.aceradios.mymusic

import android.content.ComponentName
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse

/** Le canal vers acé myMusic : son récepteur, l'autorisation de lui écrire, l'envoi d'une liste. */
interface DiffuseurListes {
    /** Le récepteur de listes de myMusic, null s'il n'est pas installé. */
    fun recepteur(): ComponentName?

    /** Vrai si la radio détient la permission d'envoyer des listes à myMusic. */
    fun permissionAccordee(): Boolean

    /** Envoie [liste] ; la réponse de myMusic arrive par [rappel]. */
    fun envoyer(liste: ListeDemandee, rappel: (Reponse) -> Unit)
}
