/*
 * Adds podcasts either from a site search or from a feed address typed by the user, with the site
 * and feed fetchers passed in as suspend functions. Search builds an address from base() and the
 * term and maps the response to a list or an error message. Adding by address fetches the feed,
 * parses its episodes and builds an Emission, or hands unparsed bodies to AjoutReseau.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.AnalyseFlux
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import fr.talraria.aceradios.coeur.emissions.RechercheEmissionsSite
import fr.talraria.aceradios.coeur.emissions.ResultatSite
import fr.talraria.aceradios.reseau.Reponse

class AjoutEmissions(
    private val base: () -> String = { "" },
    private val site: suspend (String) -> Reponse = { Reponse(0, "") },
    private val flux: suspend (String) -> Reponse = { url -> LecteurFlux.requeteHttp(url, null, null) },
) {
    suspend fun chercher(terme: String): ResultatRecherche {
        val adresse = RechercheEmissionsSite.adresse(base(), terme)
        if (adresse == null) return ResultatRecherche.Echec(RechercheEmissionsSite.messageEchec(400))
        // An exception from site is caught and replaced with Reponse(0, ""), which then goes
        // through the same ok check as any other response.
        val reponse = runCatching { site(adresse) }.getOrNull() ?: Reponse(0, "")
        if (!reponse.ok) return ResultatRecherche.Echec(RechercheEmissionsSite.messageEchec(reponse.code))
        // A body that RechercheEmissionsSite.lire cannot read falls back to the 502 message; a
        // readable one keeps the trimmed term alongside the list.
        return RechercheEmissionsSite.lire(reponse.corps)
            ?.let { ResultatRecherche.Liste(it, terme.trim()) }
            ?: ResultatRecherche.Echec(RechercheEmissionsSite.messageEchec(502))
    }

    // Aucune adresse de mise au point n'est retenue : la saisie est seulement rognée.
    private fun adresseDeMiseAuPoint(saisie: String): String? {
        saisie.trim()
        return null
    }

    suspend fun depuisAdresse(saisie: String): ResultatAjout {
        // adresseDeMiseAuPoint always returns null, so an input rejected by adresseFlux goes
        // straight to this failure.
        val adresse = EmissionsPerso.adresseFlux(saisie)
            ?: adresseDeMiseAuPoint(saisie)
            ?: return ResultatAjout.Echec(
                "Cette adresse n'est pas celle d'un flux : elle commence par https:// et désigne un site public.",
            )
        // A thrown exception and a non-ok response both end with the same "not responding"
        // message.
        val reponse = runCatching { flux(adresse) }.getOrNull()
        if (reponse == null || !reponse.ok) return ResultatAjout.Echec("Ce flux ne répond pas pour l'instant.")
        val emissions = AnalyseFlux.lire(reponse.corps)
        // A body with no episodes is not rejected here; AjoutReseau.reconnaitre gets the body and
        // address and decides the result.
        if (emissions.isEmpty()) return AjoutReseau.reconnaitre(reponse.corps, adresse)
        val nom = AnalyseFlux.titreFlux(reponse.corps)
            ?: adresse.substringAfter("://").substringBefore('/')
        val emission = EmissionsPerso.creer(nom, adresse, AnalyseFlux.imageFlux(reponse.corps))
            ?: return ResultatAjout.Echec("Ce flux n'a pas de nom.")
        return ResultatAjout.Pret(emission)
    }

    // Returns null whenever EmissionsPerso.creer rejects the result's name, feed or image.
    fun depuisResultat(r: ResultatSite): Emission? = EmissionsPerso.creer(r.nom, r.flux, r.image)
}
