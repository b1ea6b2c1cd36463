package fr.talraria.aceradios.mymusic

import fr.talraria.aceradios.coeur.EtatMyMusic
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.Reponse

/** Le client de myMusic : son état vu d'ici, et l'envoi d'une liste seulement quand il est prêt. */
class ClientMyMusic(private val diffuseur: DiffuseurListes) {

    fun etat(): EtatMyMusic = EtatMyMusic.de(
        recepteurPresent = diffuseur.recepteur() != null,
        permissionAccordee = diffuseur.permissionAccordee(),
    )

    /** Sans myMusic ou sans permission, la liste n'est pas envoyée et la réponse est un refus. */
    fun proposer(liste: ListeDemandee, rappel: (Reponse) -> Unit) = when (etat()) {
        EtatMyMusic.ABSENT -> rappel(Reponse.refusee(DiffuseurAndroid.MOTIF_ABSENTE))
        EtatMyMusic.SANS_ACCORD -> rappel(Reponse.refusee("sans_accord"))
        EtatMyMusic.PRET -> diffuseur.envoyer(liste, rappel)
    }
}
