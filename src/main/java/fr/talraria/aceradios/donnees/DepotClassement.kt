/*
 * Reads the ranking for a filter from the site's public endpoint and turns the reply into a
 * Resultat, either Ok with the parsed ranking or Echec.
 */
package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.Classement
import fr.talraria.aceradios.coeur.FiltreClassement
import fr.talraria.aceradios.coeur.LectureClassement
import fr.talraria.aceradios.coeur.ReponseClassement
import fr.talraria.aceradios.reseau.ClientSite
import fr.talraria.aceradios.reseau.Resultat
import fr.talraria.aceradios.reseau.messageEchecSite

/** Dépôt du classement, lu depuis le site. */
class DepotClassement(private val site: ClientSite) {
    suspend fun lire(filtre: FiltreClassement): Resultat<ReponseClassement> {
        val reponse = site.lirePublic(Classement.url(site.base, filtre))
        // A reply that isn't ok keeps the site's status code together with the matching message.
        if (!reponse.ok) return Resultat.Echec(reponse.code, messageEchecSite(reponse.code))
        // A body that LectureClassement cannot parse gives Echec with code 0 rather than an HTTP
        // status.
        val classement =
            LectureClassement.lire(reponse.corps)
                ?: return Resultat.Echec(0, "Réponse du site illisible.")
        return Resultat.Ok(classement)
    }
}
