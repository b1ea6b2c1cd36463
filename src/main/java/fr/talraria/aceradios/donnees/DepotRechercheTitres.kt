package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.Diffusion
import fr.talraria.aceradios.coeur.Recherche
import fr.talraria.aceradios.coeur.RecherchePaliers
import fr.talraria.aceradios.reseau.ClientSite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recherche dans les titres, en deux temps :
 *
 * 1. **local d'abord** (hors réseau) : les titres de l'historique local.
 * 2. **site ensuite** : l'API du site, via `RecherchePaliers.urlApi`.
 *
 * Une requête de moins de 2 caractères (normalisée, sans espaces) ne donne
 * rien. Les deux ensembles sont fusionnés par `RecherchePaliers.fusionner` ;
 * si le site répond en échec, seul le local compte. Les réponses du site
 * restent en cache 60 s, pour 50 requêtes au plus.
 */
class DepotRechercheTitres(
    private val reglages: Reglages,
    private val historique: StockHistorique,
    private val site: ClientSite
) {
    /** Requête normalisée → (horodatage de pose, résultat du site). */
    // accessOrder = true (troisieme argument du constructeur) :
    // les requetes les moins recemment lues sortent en premier.
    private val cache = object : LinkedHashMap<String, Pair<Long, Map<String, Diffusion>>>(32, 0.75f, true) {
        // Runs after each insertion: storing a 51st query drops the least recently read one, so at
        // most 50 remain.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, Map<String, Diffusion>>>?): Boolean = size > 50
    }

    /** Résultats du local et du site fusionnés ; vide si la requête est trop courte. */
    suspend fun chercher(requete: String): Map<String, Diffusion> {
        // Spaces are not counted: a normalised query "a b" counts 2 and is searched, while "a "
        // returns nothing without any site call.
        if (Recherche.normaliser(requete).replace(" ", "").length < 2) return emptyMap()
        val locaux = withContext(Dispatchers.Default) {
            RecherchePaliers.local(historique.toutes(), requete)
        }
        val duSite = site(requete)
        return RecherchePaliers.fusionner(duSite.orEmpty(), locaux)
    }

    /** Couche 2 : null si le site répond en échec, sinon ses résultats. */
    private suspend fun site(requete: String): Map<String, Diffusion>? {
        val cle = Recherche.normaliser(requete)
        val maintenant = System.currentTimeMillis()
        synchronized(cache) {
            val hit = cache[cle]
            // Entries 60 s old or more are skipped, then overwritten by the fresh fetch.
            if (hit != null && maintenant - hit.first < 60_000L) return hit.second
        }
        val reponse = site.get(RecherchePaliers.urlApi(reglages.base.value, requete))
        // Failures are never cached, so the next call asks the site again.
        if (!reponse.ok) return null
        val resultats = RecherchePaliers.lireApi(reponse.corps)
        // The timestamp predates the request, so the 60 s count from when it was sent.
        synchronized(cache) { cache[cle] = maintenant to resultats }
        return resultats
    }
}
