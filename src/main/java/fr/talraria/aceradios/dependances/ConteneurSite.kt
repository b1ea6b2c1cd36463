/*
 * Holds the site group's settings, device, HTTP client, cache and app-level repositories, each
 * built once on first use through a lazy delegate. Initializers read their dependencies through
 * app, so touching one property can build others first: site pulls in reglages, appareil and
 * cacheHttp, and miseAJour pulls in site. Lambdas passed to constructors, as in clesCompte and
 * avertissementSeparation, delay such lookups until they are called.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.donnees.Appareil
import fr.talraria.aceradios.donnees.ClesCompte
import fr.talraria.aceradios.donnees.DepotAvertissementSeparation
import fr.talraria.aceradios.donnees.DepotQuoiDeNeuf
import fr.talraria.aceradios.donnees.DepotVerifications
import fr.talraria.aceradios.donnees.DepotWebradiosGroupe
import fr.talraria.aceradios.donnees.Reglages
import fr.talraria.aceradios.donnees.ReglagesAudd
import fr.talraria.aceradios.donnees.ReglagesSobriete
import fr.talraria.aceradios.maj.MiseAJourApp
import fr.talraria.aceradios.reseau.CacheHttp
import fr.talraria.aceradios.reseau.ClientSite
import java.io.File

/**
 * Conteneur propre au groupe « le site, ses tiers et l'application ».
 *
 * Les dépendances propres au site sont instanciées à la première
 * utilisation seulement.
 */
class ConteneurSite(private val p: Porteur) : DependancesSite {

    /**
     * Resolved from p on each access, so the app instance is read when a lazy block runs.
     */
    private val app: RadiosApp get() = p.app

    override val reglages: Reglages by lazy { Reglages(app) }

    override val appareil: Appareil by lazy { Appareil(app) }

    /**
     * Building site first builds reglages, appareil and cacheHttp through app.
     */
    override val site: ClientSite by lazy {
        ClientSite(
            reglages = app.reglages,
            appareil = app.appareil,
            cache = app.cacheHttp,
        )
    }

    override val clesCompte: ClesCompte by lazy {
        // clientSite is a lambda, so building ClesCompte does not build site; miseAJour, by contrast,
        // takes app.site directly and forces it.
        ClesCompte(
            contexte = app,
            appareil = app.appareil,
            clientSite = { app.site },
        )
    }

    override val audd: ReglagesAudd by lazy {
        // Building audd builds clesCompte as well, but not site, since ClesCompte only holds a
        // lambda for it.
        ReglagesAudd(app, clesCompte = app.clesCompte)
    }

    override val miseAJour: MiseAJourApp by lazy {
        // Needs reglages, appareil and site at construction, so the first access to miseAJour also
        // triggers everything that site requires.
        MiseAJourApp(
            contexte = app,
            reglages = app.reglages,
            appareil = app.appareil,
            site = app.site,
        )
    }

    override val quoiDeNeuf: DepotQuoiDeNeuf by lazy { DepotQuoiDeNeuf(app) }

    override val avertissementSeparation: DepotAvertissementSeparation by lazy {
        // situationDemarrage runs only when the repository invokes this lambda, so it checks the
        // data at that moment, not at construction.
        DepotAvertissementSeparation(app) { situationDemarrage(app).aDesDonnees }
    }

    override val verifications: DepotVerifications by lazy { DepotVerifications(app) }

    override val sobriete: ReglagesSobriete by lazy { ReglagesSobriete(app) }

    override val webradiosGroupe: DepotWebradiosGroupe by lazy { DepotWebradiosGroupe(app) }

    /**
     * Files go under the http subdirectory of the app cache directory.
     */
    override val cacheHttp: CacheHttp by lazy { CacheHttp(File(app.cacheDir, "http")) }
}
