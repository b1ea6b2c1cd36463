/*
 * Declares the podcast and episode dependencies and a helper, canalFrais. The helper requests a
 * single channel as JSON from a third-party server, building the address with
 * SourceServeur.adresseDe. It sends Cache-Control: no-cache, so caches must revalidate with the
 * server instead of answering from a stored copy.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.emissions.AnnulationEcoute
import fr.talraria.aceradios.emissions.DepotCatalogueEmissions
import fr.talraria.aceradios.emissions.DepotFileEcoute
import fr.talraria.aceradios.emissions.DepotHistoriqueEpisodes
import fr.talraria.aceradios.emissions.DepotInstants
import fr.talraria.aceradios.emissions.DepotReportes
import fr.talraria.aceradios.emissions.DepotSuivis
import fr.talraria.aceradios.emissions.DescriptionsEmissions
import fr.talraria.aceradios.emissions.ServiceEmissions
import fr.talraria.aceradios.emissions.ServiceProblemes
import fr.talraria.aceradios.emissions.SourceServeur
import fr.talraria.aceradios.emissions.synchro.SynchroPodcastsApp
import fr.talraria.aceradios.reseau.Http
import fr.talraria.aceradios.reseau.Reponse

/**
 * Covers services, queue, history, reports and podcast sync.
 */
internal interface DependancesEmissions {
    val descriptions: DescriptionsEmissions
    val emissions: ServiceEmissions
    val problemes: ServiceProblemes
    val instants: DepotInstants
    val suivisEmissions: DepotSuivis
    val catalogueEmissions: DepotCatalogueEmissions
    val fileEcoute: DepotFileEcoute
    val historiqueEpisodes: DepotHistoriqueEpisodes
    val annulationEcoute: AnnulationEcoute
    val reportes: DepotReportes
    /**
     * Account sync for podcasts; the track container passes it to SynchroCompte through a
     * supplier.
     */
    val synchroPodcasts: SynchroPodcastsApp
}

/** Lit un canal sans passer par le cache. */
internal suspend fun canalFrais(base: String, id: String): Reponse = Http.getTiers(
    SourceServeur.adresseDe(base, listOf(id), 10, true),
    mapOf("Accept" to "application/json", "Cache-Control" to "no-cache"),
)
