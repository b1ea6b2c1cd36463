/*
 * Builds the track-related dependencies lazily, each one on first read, from the application
 * reached through the holder. Many constructors take suppliers instead of values, so related
 * stores such as history, catalogue, local data or podcast sync are consulted only when the
 * callback runs. The likes store proposes a playlist through the MyMusic sender on each addition.
 * The account sync instead receives the likes, discarded and listens stores directly, so building
 * it first creates all three.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.ListesWebradio
import fr.talraria.aceradios.donnees.DepotBaseAce
import fr.talraria.aceradios.donnees.DepotCodesTitres
import fr.talraria.aceradios.donnees.DepotExtraits
import fr.talraria.aceradios.donnees.DepotGrilles
import fr.talraria.aceradios.donnees.DepotHistoriqueOfficiel
import fr.talraria.aceradios.donnees.DepotLocal
import fr.talraria.aceradios.donnees.DepotPlaylistJour
import fr.talraria.aceradios.donnees.JournalPartages
import fr.talraria.aceradios.donnees.StockAimes
import fr.talraria.aceradios.donnees.StockEcartes
import fr.talraria.aceradios.donnees.StockEcoutes
import fr.talraria.aceradios.donnees.StockHistorique
import fr.talraria.aceradios.donnees.StockPassagesCodes
import fr.talraria.aceradios.donnees.StockRemontees
import fr.talraria.aceradios.donnees.StockTitresTechniques
import fr.talraria.aceradios.donnees.SynchroCompte
import fr.talraria.aceradios.lecture.CollecteTitres
import fr.talraria.aceradios.lecture.ReconnaissanceExtraits
import fr.talraria.aceradios.lecture.ReconnaissancePassages
import fr.talraria.aceradios.mymusic.ClientMyMusic
import fr.talraria.aceradios.mymusic.DiffuseurAndroid
import fr.talraria.aceradios.mymusic.EnvoiListes

/** Dépendances rattachées aux titres. */
internal class ConteneurTitres(private val p: Porteur) : DependancesTitres {
    /**
     * Re-read on every access, so nothing is captured when the container is constructed.
     */
    private val app: RadiosApp get() = p.app

    override val historique: StockHistorique by lazy { StockHistorique(app) }
    /**
     * The last argument is re-evaluated on each call: it is true only while the AudD settings
     * return a non-null key.
     */
    override val codes: DepotCodesTitres by lazy { DepotCodesTitres(app, app.site, app.appareil, { app.audd.cle() != null }) }
    override val techniques: StockTitresTechniques by lazy {
        val app = app
        // Gives null for the station name when no catalogue is loaded or the id is unknown.
        StockTitresTechniques(app) { id ->
            app.catalogue.catalogue?.station(id)?.nom
        }
    }
    override val reconnaissanceExtraits: ReconnaissanceExtraits by lazy { ReconnaissanceExtraits(app) }
    override val reconnaissancePassages: ReconnaissancePassages by lazy { ReconnaissancePassages(app) }
    override val passages: StockPassagesCodes by lazy { StockPassagesCodes(app) }
    override val aimes: StockAimes by lazy {
        StockAimes(app).apply {
            // Each added track produces a proposal built from ListesWebradio.jAime; the first
            // addition therefore also creates the MyMusic sender.
            surAjout = { titre -> myMusic.proposer(ListesWebradio.jAime(titre)) }
        }
    }
    /**
     * The sender wraps a MyMusic client, which itself wraps an Android broadcaster built on the
     * app.
     */
    override val myMusic: EnvoiListes by lazy { EnvoiListes(ClientMyMusic(DiffuseurAndroid(app))) }
    override val local: DepotLocal by lazy {
        val app = app
        // The supplier fetches the full history each time the depot calls it.
        DepotLocal(app, { app.historique.toutes() })
    }
    override val playlists: DepotPlaylistJour by lazy { DepotPlaylistJour(app.site) }
    override val ecartes: StockEcartes by lazy { StockEcartes(app) }
    override val ecoutes: StockEcoutes by lazy { StockEcoutes(app) }
    override val remontees: StockRemontees by lazy { StockRemontees(app) }
    override val collecte: CollecteTitres by lazy { CollecteTitres(app) }
    override val partages: JournalPartages by lazy { JournalPartages(app) }
    override val synchro: SynchroCompte by lazy {
        val app = app
        // The likes, discarded and listens stores are passed as values and created immediately.
        // Local data, aliases and podcast sync are passed as suppliers. The alias supplier gives
        // an empty result while no catalogue is loaded.
        SynchroCompte(app, app.reglages, app.appareil, app.site, app.aimes, app.ecartes, app.ecoutes, { app.local }, { app.catalogue.catalogue?.alias.orEmpty() }, { app.synchroPodcasts })
    }
    override val baseAce: DepotBaseAce by lazy { DepotBaseAce(app, app.reglages, app.appareil, app.site) }
    override val officiel: DepotHistoriqueOfficiel by lazy { DepotHistoriqueOfficiel(app, app.site, app.appareil) }
    /**
     * The online source is wrapped in a lambda, so DepotGrilles.enLigne runs only when the depot
     * asks for it.
     */
    override val grilles: DepotGrilles by lazy { DepotGrilles(app.filesDir, app.portee, { DepotGrilles.enLigne(app) }) }
    override val extraits: DepotExtraits by lazy { DepotExtraits(app) }
}
