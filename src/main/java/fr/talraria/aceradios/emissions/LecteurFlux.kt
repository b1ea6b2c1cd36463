package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.AnalyseFlux
import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EtatFlux
import fr.talraria.aceradios.coeur.emissions.FusionCopies
import fr.talraria.aceradios.coeur.emissions.VerificationFlux
import fr.talraria.aceradios.reseau.Http
import fr.talraria.aceradios.reseau.Reponse

/**
 * La lecture d'un flux :
 *
 *  - elle mémorise l'`ETag` et la date de modification, et demande
 *    ensuite à l'origine si le flux a bougé — un 304 ne relit rien ;
 *  - un flux injoignable garde sa copie précédente, seule la tentative
 *    est notée ;
 *  - un flux lu qui ne contient aucun épisode n'efface pas les gardes
 *    acquises — une panne de l'origine ne gomme pas les épisodes.
 */
class LecteurFlux(
    private val stock: StockFlux,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
    private val enCours: (String) -> String? = { null },
    private val requete: suspend (url: String, etag: String?, modifie: String?) -> Reponse =
        { url, etag, modifie -> requeteHttp(url, etag, modifie) },
) : SourceEpisodes {

    /**
     * Regarde si le flux d'une émission a des épisodes neufs, et le
     * mémorise.
     */
    override suspend fun verifier(e: Emission, geste: Boolean): CopieFlux {
        // The stored ETag and modification date of the previous copy become the conditional
        // headers, so a 304 can reuse that copy as it is.
        val avant = stock.lire(e.id).pourFlux(e.flux)
        // One instant, taken before the request, is written whichever branch runs.
        val instant = horloge()
        // An exception from the request is not caught here, so nothing is written to the stock in
        // that case.
        val reponse = requete(e.flux, avant.etag, avant.modifie)
        val copie = when {
            // Flux inchangé depuis la dernière lecture : rien à relire.
            reponse.code == 304 ->
                avant.copy(verifieLe = instant, echecLe = 0L, flux = e.flux)

            // Lu, et on y trouve des épisodes : c'est la copie neuve.
            reponse.ok && contientDesEpisodes(reponse.corps, avant) ->
                FusionCopies.remplacer(avant, lu(e, reponse, instant), enCours(e.id))

            // Injoignable, ou lu mais vidé de ses épisodes : on s'arrête
            // là, les gardes acquises ne bougent pas. Une émission sans
            // aucune garde bascule en « injoignable ».
            else -> avant.copy(
                echecLe = instant,
                etat = if (avant.gardes.isEmpty()) EtatFlux.INJOIGNABLE else avant.etat,
                flux = e.flux,
            )
        }
        // Every outcome is stored, failures included, so the last attempt time survives between
        // checks.
        stock.ecrire(e.id, copie)
        return copie
    }

    /**
     * Lit le flux d'une émission sans rien mémoriser — pour savoir ce
     * qu'on ajoute. Un échec renvoie une copie marquée injoignable.
     */
    override suspend fun apercu(e: Emission): CopieFlux {
        // No ETag or date is sent, so a preview always fetches the full body. A thrown error
        // counts as unreachable.
        val reponse = runCatching { requete(e.flux, null, null) }.getOrNull()
        return if (reponse != null && reponse.ok) {
            lu(e, reponse, horloge())
        } else {
            // A failed preview carries no kept episodes and no feed address.
            CopieFlux(echecLe = horloge(), etat = EtatFlux.INJOIGNABLE)
        }
    }

    // This is only a substring test: any body containing "<item" or "<entry" anywhere passes,
    // whatever its structure.
    private fun contientDesEpisodes(corps: String, avant: CopieFlux): Boolean {
        // Sans gardes acquises, tout corps est accepté ; sinon il faut au
        // moins un <item> ou un <entry>.
        return avant.gardes.isEmpty() ||
            corps.contains("<item", ignoreCase = true) ||
            corps.contains("<entry", ignoreCase = true)
    }

    companion object {
        /** Taille maximale acceptée pour un flux. */
        const val TAILLE_MAX = 12 * 1024 * 1024

        fun lu(e: Emission, r: Reponse, maintenant: Long): CopieFlux {
            val episodes = AnalyseFlux.lire(r.corps)
            // Vérifie les épisodes lus selon les règles de l'émission.
            val flux = VerificationFlux.faire(episodes, e.regles)
            // The captured ETag header wins over r.etag. At most the first 400 kept episodes are
            // stored.
            return CopieFlux(
                etag = r.entetes["ETag"] ?: r.etag,
                modifie = r.entetes["Last-Modified"],
                verifieLe = maintenant,
                echecLe = 0,
                etat = flux.etat,
                ecartes = flux.ecartes,
                assouplies = flux.assouplies,
                gardes = flux.gardes.take(400),
                description = AnalyseFlux.descriptionFlux(r.corps),
                ecartesListe = VerificationFlux.ecartes(episodes, flux.regles),
                flux = e.flux,
            )
        }

        /**
         * RSS and Atom get q=1 and are preferred over generic XML (0.9), text/xml (0.8) and
         * anything else (0.5).
         */
        fun entetesLecture(): Map<String, String> = mapOf(
            "Accept" to "application/rss+xml, application/atom+xml, " +
                "application/xml;q=0.9, text/xml;q=0.8, */*;q=0.5",
        )

        /**
         * Requête conditionnelle (If-None-Match / If-Modified-Since),
         * passée par la voie tierce ([Http.getTiers]).
         */
        suspend fun requeteHttp(url: String, etag: String?, modifie: String?): Reponse {
            // Each conditional header is added only when its value is known. With both null, the
            // request is a plain read.
            val entetes = buildMap {
                putAll(entetesLecture())
                etag?.let { put("If-None-Match", it) }
                modifie?.let { put("If-Modified-Since", it) }
            }
            // Bodies over TAILLE_MAX (12 × 1024 × 1024 = 12,582,912 bytes) are refused. ETag and
            // Last-Modified are captured so that lu can store them.
            return Http.getTiers(
                url = url,
                entetes = entetes,
                capturer = listOf("ETag", "Last-Modified"),
                tailleMax = TAILLE_MAX,
            )
        }
    }
}
