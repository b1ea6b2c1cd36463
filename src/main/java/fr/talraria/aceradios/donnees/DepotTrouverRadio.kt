package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.ReponseTrouver
import fr.talraria.aceradios.coeur.TrouverRadio
import fr.talraria.aceradios.reseau.ClientSite
import fr.talraria.aceradios.reseau.Resultat
import fr.talraria.aceradios.reseau.messageEchecSite

/** Dépôt du « trouver une radio » : interroge le site en lecture publique. */
class DepotTrouverRadio(private val site: ClientSite) {
    /** Interroge le site. Échecs mis en français ; un 400 a son message à lui. */
    suspend fun chercher(q: String): Resultat<ReponseTrouver> {
        val reponse = site.lirePublic(TrouverRadio.url(site.base, q))
        if (!reponse.ok) {
            // Only a 400 gets its own wording; every other failure code goes through
            // messageEchecSite.
            val message = if (reponse.code == 400) "Recherche refusée : essayez d'autres mots." else messageEchecSite(reponse.code)
            return Resultat.Echec(reponse.code, message)
        }
        // The HTTP call succeeded here, so an unreadable body is reported with code 0.
        val resultat = TrouverRadio.lire(reponse.corps) ?: return Resultat.Echec(0, "Réponse du site illisible.")
        return Resultat.Ok(resultat)
    }
}
