/*
 * Fetches a pasted address once with no ETag or date, then sorts the body by what
 * ReconnaissanceFlux reports: a failure message, not a podcast, a network with its members, or a
 * podcast built from the feed's title and image.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.AnalyseFlux
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import fr.talraria.aceradios.coeur.emissions.NatureFlux
import fr.talraria.aceradios.coeur.emissions.ReconnaissanceFlux
import fr.talraria.aceradios.reseau.Reponse

/**
 * Analyse ce qu'un lien collé prétend être : un podcast (on garde le
 * résultat de lecture), un réseau (on le déroule), ou du déchet. Le
 * chargement réseau est injectable.
 */
class LectureLien(
    private val flux: suspend (String) -> Reponse =
        { url -> LecteurFlux.requeteHttp(url, etag = null, modifie = null) },
) {
    suspend fun lire(adresse: String): ResultatLien {
        // A thrown exception from the loader counts the same as no response.
        val r = runCatching { flux(adresse) }.getOrNull()
        if (r == null || !r.ok) return ResultatLien.Echec("Ce flux ne répond pas pour l'instant.")
        val nature = ReconnaissanceFlux.analyser(r.corps)
        return when (nature.nature) {
            NatureFlux.ILLISIBLE ->
                ResultatLien.Echec("Ce lien ne mène pas à un flux lisible.")
            NatureFlux.PAS_UN_PODCAST -> ResultatLien.PasUnPodcast
            NatureFlux.RESEAU ->
                ResultatLien.Reseau(nature.reseau!!.nom, nature.reseau!!.membres)
            NatureFlux.PODCAST -> {
                // Without a feed title, the name falls back to the text between :// and the next
                // slash, which is the host.
                val nom = AnalyseFlux.titreFlux(r.corps) ?: adresse.substringAfter("://").substringBefore('/')
                val emission = EmissionsPerso.creer(nom, adresse, AnalyseFlux.imageFlux(r.corps))
                // A null from EmissionsPerso.creer means no usable name; otherwise the response is
                // returned with the show.
                if (emission == null) ResultatLien.Echec("Ce flux n'a pas de nom.")
                else ResultatLien.Podcast(emission, r)
            }
        }
    }
}
