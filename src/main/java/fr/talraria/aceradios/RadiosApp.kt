/*
 * Builds six service containers that share one Porteur, exposes every service through getters that
 * delegate to them, and serves as the app's Coil image-loader factory. onCreate connects the
 * services to each other through hook lambdas: catalogue publication, sync period, reload delay
 * and history handling. It then starts the background loops and scheduled workers on the
 * supervisor IO scope `portee`. The disappearance counter reads `auPremierPlan` from outside. The
 * image fetcher calls `estLogo`, which caches the set of logo URLs and rebuilds it only when it
 * sees a different catalogue instance.
 */
package fr.talraria.aceradios

import android.app.Application
import android.net.Uri
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.memory.MemoryCache
import fr.talraria.aceradios.coeur.Adresses
import fr.talraria.aceradios.coeur.AnnuaireIcecast
import fr.talraria.aceradios.dependances.ConteneurEmissions
import fr.talraria.aceradios.dependances.ConteneurImages
import fr.talraria.aceradios.dependances.ConteneurMur
import fr.talraria.aceradios.dependances.ConteneurSite
import fr.talraria.aceradios.dependances.ConteneurStations
import fr.talraria.aceradios.dependances.ConteneurTitres
import fr.talraria.aceradios.dependances.DependancesEmissions
import fr.talraria.aceradios.dependances.DependancesImages
import fr.talraria.aceradios.dependances.DependancesMur
import fr.talraria.aceradios.dependances.DependancesSite
import fr.talraria.aceradios.dependances.DependancesStations
import fr.talraria.aceradios.dependances.DependancesTitres
import fr.talraria.aceradios.dependances.Porteur
import fr.talraria.aceradios.donnees.Appareil
import fr.talraria.aceradios.donnees.CacheJaquettes
import fr.talraria.aceradios.donnees.ClesCompte
import fr.talraria.aceradios.donnees.DecompteDisparitions
import fr.talraria.aceradios.donnees.DepotAnnuaireIcecast
import fr.talraria.aceradios.donnees.DepotAvertissementSeparation
import fr.talraria.aceradios.donnees.DepotBaseAce
import fr.talraria.aceradios.donnees.DepotCatalogue
import fr.talraria.aceradios.donnees.DepotCodesTitres
import fr.talraria.aceradios.donnees.DepotDemarrage
import fr.talraria.aceradios.donnees.DepotDiffuses
import fr.talraria.aceradios.donnees.DepotEnCours
import fr.talraria.aceradios.donnees.DepotExtraits
import fr.talraria.aceradios.donnees.DepotFiches
import fr.talraria.aceradios.donnees.DepotGrilles
import fr.talraria.aceradios.donnees.DepotHistoriqueOfficiel
import fr.talraria.aceradios.donnees.DepotLocal
import fr.talraria.aceradios.donnees.DepotMorceaux
import fr.talraria.aceradios.donnees.DepotMur
import fr.talraria.aceradios.donnees.DepotNouveautes
import fr.talraria.aceradios.donnees.DepotPlaylistJour
import fr.talraria.aceradios.donnees.DepotPublicites
import fr.talraria.aceradios.donnees.DepotQuoiDeNeuf
import fr.talraria.aceradios.donnees.DepotRechercheTitres
import fr.talraria.aceradios.donnees.DepotVerifications
import fr.talraria.aceradios.donnees.DepotWebradiosGroupe
import fr.talraria.aceradios.donnees.JournalPartages
import fr.talraria.aceradios.donnees.JournalPlantages
import fr.talraria.aceradios.donnees.MigrationAlias
import fr.talraria.aceradios.donnees.Reglages
import fr.talraria.aceradios.donnees.ReglagesAudd
import fr.talraria.aceradios.donnees.ReglagesSobriete
import fr.talraria.aceradios.donnees.SortiesProcessus
import fr.talraria.aceradios.donnees.StockAimes
import fr.talraria.aceradios.donnees.StockEcartes
import fr.talraria.aceradios.donnees.StockEcoutes
import fr.talraria.aceradios.donnees.StockHistorique
import fr.talraria.aceradios.donnees.StockPassagesCodes
import fr.talraria.aceradios.donnees.StockRemontees
import fr.talraria.aceradios.donnees.StockSons
import fr.talraria.aceradios.donnees.StockTitresTechniques
import fr.talraria.aceradios.donnees.SynchroCompte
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
import fr.talraria.aceradios.emissions.VerificationQuotidienneWorker
import fr.talraria.aceradios.emissions.synchro.SynchroPodcastsApp
import fr.talraria.aceradios.lecture.CollecteTitres
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.FetcherJaquettes
import fr.talraria.aceradios.lecture.OriginesTitres
import fr.talraria.aceradios.lecture.ReconnaissanceExtraits
import fr.talraria.aceradios.lecture.ReconnaissancePassages
import fr.talraria.aceradios.lecture.WebradiosGroupeWorker
import fr.talraria.aceradios.maj.MiseAJourApp
import fr.talraria.aceradios.mymusic.EnvoiListes
import fr.talraria.aceradios.reseau.CacheHttp
import fr.talraria.aceradios.reseau.ClientMusicBrainz
import fr.talraria.aceradios.reseau.ClientSite
import fr.talraria.aceradios.reseau.ClientTiers
import fr.talraria.aceradios.reveil.Reveil
import fr.talraria.aceradios.widget.WidgetRadio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

// Application : crée les conteneurs de dépendances et le loader d'images partagé.
class RadiosApp private constructor(porteur: Porteur) : Application(), ImageLoaderFactory,
    DependancesSite, DependancesStations, DependancesTitres, DependancesImages, DependancesMur,
    DependancesEmissions {

    // Conteneurs : chaque lot de services est construit dans son module (ConteneurXxx).
    private val conteneurSite = ConteneurSite(porteur)
    /**
     * Every container receives the same Porteur instance, so services built in different
     * containers can reach each other through it.
     */
    private val conteneurStations = ConteneurStations(porteur)
    private val conteneurTitres = ConteneurTitres(porteur)
    private val conteneurImages = ConteneurImages(porteur)
    private val conteneurMur = ConteneurMur(porteur)
    private val conteneurEmissions = ConteneurEmissions(porteur)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the porteur gets
     * this reference only after all six containers above are constructed; `portee`, `logos` and
     * `auPremierPlan` are initialized after it.
     */
    init { porteur.app = this }

    /**
     * With a SupervisorJob, a coroutine that fails here does not cancel the scope or its siblings,
     * so one failing loop launched in onCreate leaves the others running; all of them run on the
     * IO dispatcher.
     */
    val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Catalogue pour lequel l'ensemble des logos a été calculé, et cet ensemble.
    @Volatile
    private var logos: Pair<Any?, Set<String>> = null to emptySet()

    // Lu par le décompte des disparitions, avec l'état de lecture.
    @Volatile
    var auPremierPlan: Boolean = false

    /**
     * Android creates the Application through this public no-argument constructor; it supplies a
     * fresh Porteur to the private primary constructor.
     */
    constructor() : this(Porteur())

    // Services du site.
    override val appareil: Appareil get() = conteneurSite.appareil
    /**
     * Like every override in these groups, this is a custom getter, so each read goes back to the
     * container instead of holding a copy in this class.
     */
    override val audd: ReglagesAudd get() = conteneurSite.audd
    override val avertissementSeparation: DepotAvertissementSeparation get() = conteneurSite.avertissementSeparation
    override val cacheHttp: CacheHttp get() = conteneurSite.cacheHttp
    override val clesCompte: ClesCompte get() = conteneurSite.clesCompte
    override val miseAJour: MiseAJourApp get() = conteneurSite.miseAJour
    override val quoiDeNeuf: DepotQuoiDeNeuf get() = conteneurSite.quoiDeNeuf
    override val reglages: Reglages get() = conteneurSite.reglages
    override val site: ClientSite get() = conteneurSite.site
    override val sobriete: ReglagesSobriete get() = conteneurSite.sobriete
    override val verifications: DepotVerifications get() = conteneurSite.verifications
    override val webradiosGroupe: DepotWebradiosGroupe get() = conteneurSite.webradiosGroupe

    // Services des stations.
    override val annuaire: DepotAnnuaireIcecast get() = conteneurStations.annuaire
    override val catalogue: DepotCatalogue get() = conteneurStations.catalogue
    override val demarrage: DepotDemarrage get() = conteneurStations.demarrage
    override val diffuses: DepotDiffuses get() = conteneurStations.diffuses
    override val enCours: DepotEnCours get() = conteneurStations.enCours
    override val migrationAlias: MigrationAlias get() = conteneurStations.migrationAlias
    override val nouveautes: DepotNouveautes get() = conteneurStations.nouveautes
    override val publicites: DepotPublicites get() = conteneurStations.publicites
    override val rechercheTitres: DepotRechercheTitres get() = conteneurStations.rechercheTitres
    override val sons: StockSons get() = conteneurStations.sons

    // Services des titres.
    override val aimes: StockAimes get() = conteneurTitres.aimes
    override val baseAce: DepotBaseAce get() = conteneurTitres.baseAce
    override val codes: DepotCodesTitres get() = conteneurTitres.codes
    override val collecte: CollecteTitres get() = conteneurTitres.collecte
    override val ecartes: StockEcartes get() = conteneurTitres.ecartes
    override val ecoutes: StockEcoutes get() = conteneurTitres.ecoutes
    override val extraits: DepotExtraits get() = conteneurTitres.extraits
    override val grilles: DepotGrilles get() = conteneurTitres.grilles
    override val historique: StockHistorique get() = conteneurTitres.historique
    override val local: DepotLocal get() = conteneurTitres.local
    override val myMusic: EnvoiListes get() = conteneurTitres.myMusic
    override val officiel: DepotHistoriqueOfficiel get() = conteneurTitres.officiel
    override val partages: JournalPartages get() = conteneurTitres.partages
    override val passages: StockPassagesCodes get() = conteneurTitres.passages
    override val playlists: DepotPlaylistJour get() = conteneurTitres.playlists
    override val reconnaissanceExtraits: ReconnaissanceExtraits get() = conteneurTitres.reconnaissanceExtraits
    override val reconnaissancePassages: ReconnaissancePassages get() = conteneurTitres.reconnaissancePassages
    override val remontees: StockRemontees get() = conteneurTitres.remontees
    override val synchro: SynchroCompte get() = conteneurTitres.synchro
    override val techniques: StockTitresTechniques get() = conteneurTitres.techniques

    // Services des images.
    override val clientImages: OkHttpClient get() = conteneurImages.clientImages
    override val jaquettes: CacheJaquettes get() = conteneurImages.jaquettes

    // Services du mur.
    override val fiches: DepotFiches get() = conteneurMur.fiches
    override val morceaux: DepotMorceaux get() = conteneurMur.morceaux
    override val mur: DepotMur get() = conteneurMur.mur
    override val musicBrainz: ClientMusicBrainz get() = conteneurMur.musicBrainz
    override val tiers: ClientTiers get() = conteneurMur.tiers

    // Services des émissions.
    override val annulationEcoute: AnnulationEcoute get() = conteneurEmissions.annulationEcoute
    override val catalogueEmissions: DepotCatalogueEmissions get() = conteneurEmissions.catalogueEmissions
    override val descriptions: DescriptionsEmissions get() = conteneurEmissions.descriptions
    override val emissions: ServiceEmissions get() = conteneurEmissions.emissions
    override val fileEcoute: DepotFileEcoute get() = conteneurEmissions.fileEcoute
    override val historiqueEpisodes: DepotHistoriqueEpisodes get() = conteneurEmissions.historiqueEpisodes
    override val instants: DepotInstants get() = conteneurEmissions.instants
    override val problemes: ServiceProblemes get() = conteneurEmissions.problemes
    override val reportes: DepotReportes get() = conteneurEmissions.reportes
    override val suivisEmissions: DepotSuivis get() = conteneurEmissions.suivisEmissions
    override val synchroPodcasts: SynchroPodcastsApp get() = conteneurEmissions.synchroPodcasts

    override fun onCreate() {
        super.onCreate()
        // The flag is set before any of the setup below runs.
        Adresses.posteDeDev = false

        // L'attrape-plantage d'abord.
        JournalPlantages.installer(this)
        // The reading of past process exits runs on the background scope, so onCreate does not
        // wait for it.
        portee.launch { SortiesProcessus.relever(this@RadiosApp) }
        OriginesTitres.init(this)
        // These hooks are lambdas, so `migrationAlias` and the current `annuaire.fiches.value` are
        // read each time the catalogue calls them, not at this point.
        catalogue.avantPublication = { migrationAlias.appliquer(it) }
        catalogue.complement = { AnnuaireIcecast.completer(it, annuaire.fiches.value) }
        // `periodeMs` is assigned before `demarrer()` so the sync already uses it on its first
        // period; being a lambda, it is recomputed from the sobriety settings on every call.
        synchro.periodeMs = { sobriete.cadenceMs(900L) }
        synchro.demarrer()
        // This must run after the catalogue hooks are set, because the counter reads
        // `catalogue.catalogue` from its loop.
        compterDisparitions()
        // The result of `duree` is multiplied by 1000 on each call; if `duree(21600L)` returned
        // 21600, `relireMs` would yield 21,600,000.
        nouveautes.relireMs = { sobriete.duree(21600L) * 1000 }
        // Les nouveautés sont actualisées dès le démarrage ; un échec est ignoré.
        portee.launch { runCatching { nouveautes.actualiser() } }
        // `actual.value` is a one-off snapshot, so the worker is scheduled only if the option is
        // on at startup; this line reacts to no later change.
        if (webradiosGroupe.actif.value) WebradiosGroupeWorker.planifier(this)
        // La vérification quotidienne n'est planifiée que tant qu'au moins une émission est suivie.
        portee.launch {
            // Each new value of `auMoinsUne` either schedules or cancels the daily worker, and the
            // collection lasts as long as `portee`.
            suivisEmissions.auMoinsUne.collect { abonne ->
                if (abonne) VerificationQuotidienneWorker.planifier(this@RadiosApp)
                else VerificationQuotidienneWorker.annuler(this@RadiosApp)
            }
        }
        // The widget receives the app scope so its observation runs there.
        WidgetRadio.suivre(this, portee)
        Reveil.planifier(this)
        // Les titres de l'historique sont aussi notés dans l'espace local.
        historique.copie = { station, titre, horodatage, methode ->
            local.noterTitre(station, titre, methode, horodatage)
        }
        // Les titres techniques sont reconnus par le même stock partout.
        historique.technique = { station, artiste, titre ->
            techniques.technique(station, artiste, titre)
        }
        // `historique`, `local` and `officiel` all ask the same `techniques` stock, so a title
        // counted as technical for one is counted as technical for all three; the
        // `historique.copie` hook above also reorders its arguments, passing `methode` before
        // `horodatage` to `noterTitre`.
        local.technique = { station, artiste, titre ->
            techniques.technique(station, artiste, titre)
        }
        // The `ecarte` hook of the official history is answered with the same
        // `techniques.technique` test.
        officiel.ecarte = { station, artiste, titre ->
            techniques.technique(station, artiste, titre)
        }
    }

    // Décompte les stations favorites ou récentes qui ont disparu du catalogue.
    private fun compterDisparitions() {
        // The arguments are positional lambdas, so their order must match the DecompteDisparitions
        // constructor. Each lambda reads its value when called, so settings and the catalogue are
        // read fresh on every pass, and the counters are stored in `reglages` through the
        // getter/setter pair.
        val garde = DecompteDisparitions(
            { catalogue.catalogue },
            { reglages.favoris.value },
            { reglages.recentes.value },
            { reglages.compteursDisparition },
            { reglages.compteursDisparition = it },
            {
                // A favourite that has disappeared is first unmarked, then recorded in
                // `nouveautes`.
                reglages.definirFavori(it, false)
                nouveautes.noterFavoriDisparu(it)
            },
            { reglages.retirerRecente(it) },
            { auPremierPlan || EtatLecture.joue.value },
            { id -> AnnuaireIcecast.estIdentifiant(id) && !reglages.nomConnu(id) },
            { cat ->
                reglages.retenirNoms(cat)
                // L'annuaire ne garde que les favoris, les récentes et la dernière écoute.
                val signets = reglages.favoris.value + reglages.recentes.value +
                    listOfNotNull(reglages.derniere.value?.id)
                // The bookmark list is favourites, recents and the last station joined together,
                // so it may repeat an id; `listOfNotNull` drops the last station when there is
                // none.
                annuaire.elaguer(signets)
                // Favourites are reordered only when the catalogue has at least 20 stations: with
                // 19 this step is skipped, with 20 it runs.
                if (cat.stations.size >= 20) reglages.ordonnerFavorisAncien(cat)
            },
        )
        // The counter's loop runs for the lifetime of the app scope.
        portee.launch { garde.boucle() }
    }

    // Indique si une URL est celle d'un logo de station du catalogue. Appelé par le fetcher
    // d'images ; l'ensemble des logos n'est recalculé que si le catalogue a changé.
    internal fun estLogo(u: String): Boolean {
        // The catalogue is read once, so the comparison and the rebuild use the same instance even
        // if the catalogue is replaced meanwhile.
        val cat = catalogue.catalogue
        // The check is by identity: a new catalogue object triggers a rebuild even when its
        // content is equal. While the catalogue is null, the initial `null` pair matches and the
        // empty set is used.
        if (logos.first !== cat) {
            // Stations without a logo are skipped, and duplicate URLs collapse into the set; the
            // pair is written in one assignment, so readers of the volatile field see either the
            // old pair or the new one.
            logos = cat to cat?.stations?.mapNotNull { it.logo }?.toSet().orEmpty()
        }
        return u in logos.second
    }

    /**
     * Coil calls this factory to build the app's image loader; the HTTP client is passed as a
     * lambda, so `clientImages` is read only when the loader needs it.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient { clientImages }
        .components {
            // The fetcher factory handles Uri data and receives the jaquette cache lazily, plus
            // `estLogo`, so it can tell station logos apart from other images.
            add(FetcherJaquettes.Fabrique({ jaquettes }, ::estLogo), Uri::class.java)
        }
        .memoryCache {
            // The memory cache is capped at 20% of the memory Coil considers available to the app.
            MemoryCache.Builder(this).maxSizePercent(0.2).build()
        }
        // Pas de cache disque.
        .diskCache(null)
        .crossfade(true)
        .build()
}
