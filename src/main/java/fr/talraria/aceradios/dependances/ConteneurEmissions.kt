/*
 * Builds the Émissions module's services and stores from the application held by the porteur, each
 * one lazily on first access. The central ServiceEmissions is assembled around a single StockFlux
 * directory, one AnalyseServeur and one ReglagesSignalement. These are shared by the local flux
 * reader, the server source, the source that routes between them, and episode reporting. Most
 * collaborators receive lambdas rather than values, so the site base, the token, the catalogue and
 * device information are read when each call is made, not when the service is built.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.SignalementEpisode
import fr.talraria.aceradios.emissions.AjoutEmissions
import fr.talraria.aceradios.emissions.AnalyseServeur
import fr.talraria.aceradios.emissions.AnnulationEcoute
import fr.talraria.aceradios.emissions.CacheEpisodes
import fr.talraria.aceradios.emissions.DepotCatalogueEmissions
import fr.talraria.aceradios.emissions.DepotContestations
import fr.talraria.aceradios.emissions.DepotEmissionsPerso
import fr.talraria.aceradios.emissions.DepotFileEcoute
import fr.talraria.aceradios.emissions.DepotGroupes
import fr.talraria.aceradios.emissions.DepotHistoriqueEpisodes
import fr.talraria.aceradios.emissions.DepotInstants
import fr.talraria.aceradios.emissions.DepotProblemes
import fr.talraria.aceradios.emissions.DepotPubsGardees
import fr.talraria.aceradios.emissions.DepotReportes
import fr.talraria.aceradios.emissions.DepotSuivis
import fr.talraria.aceradios.emissions.DescriptionsEmissions
import fr.talraria.aceradios.emissions.LecteurFlux
import fr.talraria.aceradios.emissions.ProposerEmission
import fr.talraria.aceradios.emissions.ReglagesEmissionsLecture
import fr.talraria.aceradios.emissions.ReglagesSignalement
import fr.talraria.aceradios.emissions.ServiceEmissions
import fr.talraria.aceradios.emissions.ServiceProblemes
import fr.talraria.aceradios.emissions.SignalementEpisodes
import fr.talraria.aceradios.emissions.SourceAiguillee
import fr.talraria.aceradios.emissions.SourceServeur
import fr.talraria.aceradios.emissions.StockDescriptions
import fr.talraria.aceradios.emissions.StockFlux
import fr.talraria.aceradios.emissions.synchro.DepotPodcastsApp
import fr.talraria.aceradios.emissions.synchro.SynchroPodcastsApp
import fr.talraria.aceradios.reseau.Http
import java.io.File

/**
 * Conteneur des dépendances du module Émissions, rattaché au [p]. Service central [emissions].
 */
internal class ConteneurEmissions(private val p: Porteur) : DependancesEmissions {

    /**
     * A getter rather than a stored field, so every use reads p.app again.
     */
    private val app: RadiosApp get() = p.app

    override val catalogueEmissions: DepotCatalogueEmissions by lazy { DepotCatalogueEmissions(app, app.site) }
    override val suivisEmissions: DepotSuivis by lazy { DepotSuivis(app) }
    override val instants: DepotInstants by lazy { DepotInstants(app) }
    override val historiqueEpisodes: DepotHistoriqueEpisodes by lazy { DepotHistoriqueEpisodes(app) }
    override val fileEcoute: DepotFileEcoute by lazy { DepotFileEcoute(app) }

    /** Podcasts suivis : synchronisation, via [DepotPodcastsApp], avec l'application
     *  (catalogue courant, suivis, file). */
    override val synchroPodcasts: SynchroPodcastsApp by lazy {
        // Subscriptions, the play queue and the emissions service are reached through app, not
        // through this container's own properties. The catalogue lambda returns whatever catalogue
        // is loaded at call time, which may be null.
        SynchroPodcastsApp(app, app.suivisEmissions, app.fileEcoute,
            DepotPodcastsApp(app.emissions, app.suivisEmissions, app.fileEcoute) { app.catalogueEmissions.catalogue },
            app.portee) {
            // Gives null while the device information has not been loaded.
            app.appareil.infos.value?.nom
        }
    }
    /** Signalements de problèmes : dépôt local et envoi au site. */
    override val problemes: ServiceProblemes by lazy {
        // The logged-in check only tests whether the site returns a non-null token. The catalogue
        // test returns false whenever no catalogue is loaded yet.
        ServiceProblemes(
            DepotProblemes(File(app.filesDir, "emissions-problemes.json")),
            { charge -> app.site.post("/api/v1/signalement.php", charge) },
            { app.appareil.infos.value?.droits },
            { app.site.jeton() != null },
            { id -> app.catalogueEmissions.catalogue?.emission(id) != null },
        )
    }

    /** Cache dédié des descriptions. */
    private val stockDescriptions: StockDescriptions by lazy { StockDescriptions(File(app.filesDir, "descriptions")) }
    /**
     * The lambdas only touch emissions when they are invoked, so building descriptions does not
     * force ServiceEmissions to be built. The same stockDescriptions is also handed to
     * ServiceEmissions.
     */
    override val descriptions: DescriptionsEmissions by lazy {
        DescriptionsEmissions(stockDescriptions,
            lireDescription = { id -> emissions.copie(id) },
            telecharger = { emission -> emissions.fiche(emission) },
            trouverEpisode = { id -> emissions.trouver(id) })
    }

    override val emissions: ServiceEmissions by lazy {
        // A single flux store is shared by the local reader, the server source, episode reporting
        // and ServiceEmissions, so they all read and write the same files under "emissions".
        val stockFlux = StockFlux(File(app.filesDir, "emissions"))
        // Returns null when the broadcast is not followed or has no episode in progress.
        val enCoursDeLecture: (String) -> String? = { id -> app.suivisEmissions.suivi(id)?.enCours }
        val lecteurFlux = LecteurFlux(stockFlux, enCours = enCoursDeLecture)
        // The same reading settings feed CacheEpisodes and the ProposerEmission switches, so a
        // change made in one is seen by the other.
        val reglages = ReglagesEmissionsLecture(app)
        // The server base is re-read on every call, so a change of site applies without rebuilding
        // this object.
        val analyses = AnalyseServeur(
            { app.site.base },
            { chemin -> app.site.lirePublic(chemin) },
            { route, charge -> app.site.post(route, charge) },
            File(app.filesDir, "emissions-analyses.json"),
        )
        // Mêmes réglages de signalement pour la source serveur et le signalement d'épisodes.
        val reglagesSignalement = ReglagesSignalement()
        // Each fetch builds its address from the current base, the broadcast id, the episode in
        // progress and the codes. The reference is passed as the revalider argument of lirePublic.
        val sourceServeur = SourceServeur(
            stockFlux,
            lire = { idEmission, enCours, codes, reference ->
                app.site.lirePublic(SourceServeur.adresseDe(app.site.base, idEmission, enCours, codes),
                    revalider = reference)
            },
            analyses = analyses,
            signalement = reglagesSignalement,
            enCours = enCoursDeLecture,
        )
        // Same membership test as in problemes: with no catalogue loaded, every id counts as
        // absent.
        val dansCatalogue: (String) -> Boolean = { id -> app.catalogueEmissions.catalogue?.emission(id) != null }
        // The routed source receives the local reader, the server source and the membership test.
        // It is also reused below by the channel freshness check and by ServiceEmissions.
        val source = SourceAiguillee(lecteurFlux, sourceServeur, dansCatalogue)
        // The deposer lambda reads the stored flux for the broadcast, adds the episode with
        // SignalementEpisode.ajouter, and writes the result back under the same id.
        val signalement = SignalementEpisodes(
            reglages = reglagesSignalement,
            auCatalogue = dansCatalogue,
            canalAJour = { source.verifier(it) },
            lireFlux = LecteurFlux.Companion::requeteHttp,
            deposer = { emission: Emission, episode: Episode -> stockFlux.ecrire(emission.id, SignalementEpisode.ajouter(stockFlux.lire(emission.id), episode)) },
            lireCanalFrais = { idEmission -> canalFrais(app.site.base, idEmission) },
            envoyer = { charge -> Http.postJson(app.site.base + "/api/v1/signaler-episode.php", charge, app.site.jeton()) },
            portee = app.portee,
        )
        // fileEcoute and reportes are this container's own properties, so building the service
        // also builds them. The catalogue and subscriptions are instead taken from app.
        ServiceEmissions(
            catalogueEmissions = app.catalogueEmissions,
            suivisEmissions = app.suivisEmissions,
            source = source,
            stockFlux = stockFlux,
            perso = DepotEmissionsPerso(app),
            reglagesLecture = reglages,
            ajout = AjoutEmissions(
                base = { app.site.base },
                site = { chemin -> app.site.lirePublic(chemin) },
            ),
            analyses = analyses,
            episodes = CacheEpisodes(app, reglages),
            proposer = ProposerEmission(
                envoyer = { charge -> Http.postJson(app.site.base + "/api/v1/proposer-emission.php", charge, app.site.jeton()) },
                actif = { reglages.proposerAjouts.value },
                dejaPropose = { id -> reglages.dejaPropose(id) },
                marquer = { id -> reglages.marquerPropose(id) },
            ),
            signalement = signalement,
            fileEcoute = fileEcoute,
            contestations = DepotContestations(File(app.filesDir, "emissions-contestations.json")),
            pubsGardees = DepotPubsGardees(File(app.filesDir, "emissions-pubs-gardees.json")),
            groupes = DepotGroupes(app),
            descriptions = stockDescriptions,
            reportes = reportes,
        )
    }


    override val reportes: DepotReportes by lazy { DepotReportes(app) }
    /**
     * Combines subscriptions obtained through app with this container's queue, postponed items and
     * episode history.
     */
    override val annulationEcoute: AnnulationEcoute by lazy { AnnulationEcoute(app.suivisEmissions, fileEcoute, reportes, historiqueEpisodes) }
}
