/*
 * Podcast front that the interface and the player call, handing each request to the depot in
 * charge: follows, feed copies, listening queue, groups, postponed episodes and ad contestations.
 * Shows are resolved by trouver, manual shows before the catalogue, and feed copies come from
 * stockFlux, refreshed through source.verifier. Choosing what plays next tries, in order, the
 * queue, the group, the same show and then new episodes of the other followed shows, skipping
 * references already excluded. Background work runs on an IO scope with a supervisor job, so one
 * failed task does not cancel the others, and GardeMiseAJour limits how often feeds are checked.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.BilanFinEpisode
import fr.talraria.aceradios.coeur.emissions.BilanReprise
import fr.talraria.aceradios.coeur.emissions.Chapitre
import fr.talraria.aceradios.coeur.emissions.ChapitresEpisode
import fr.talraria.aceradios.coeur.emissions.ChoixEpisode
import fr.talraria.aceradios.coeur.emissions.CleEpisode
import fr.talraria.aceradios.coeur.emissions.ContestationsPubs
import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EnsembleJournaux
import fr.talraria.aceradios.coeur.emissions.EntreeDernierParu
import fr.talraria.aceradios.coeur.emissions.EntreeFile
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.EpisodeReporte
import fr.talraria.aceradios.coeur.emissions.FichierVise
import fr.talraria.aceradios.coeur.emissions.FileEcoute
import fr.talraria.aceradios.coeur.emissions.FinEpisode
import fr.talraria.aceradios.coeur.emissions.GardeMiseAJour
import fr.talraria.aceradios.coeur.emissions.LancementTuile
import fr.talraria.aceradios.coeur.emissions.MarquageEnMasse
import fr.talraria.aceradios.coeur.emissions.MasqueReportes
import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.coeur.emissions.NouveauteEmissions
import fr.talraria.aceradios.coeur.emissions.PlageContestee
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.PlanReprise
import fr.talraria.aceradios.coeur.emissions.PropositionReprise
import fr.talraria.aceradios.coeur.emissions.RefEpisode
import fr.talraria.aceradios.coeur.emissions.RemplacementCatalogue
import fr.talraria.aceradios.coeur.emissions.RepriseEmission
import fr.talraria.aceradios.coeur.emissions.ReprisePodcasts
import fr.talraria.aceradios.coeur.emissions.ResultatSignalement
import fr.talraria.aceradios.coeur.emissions.SourcePub
import fr.talraria.aceradios.coeur.emissions.SuiviEmission
import fr.talraria.aceradios.coeur.emissions.sansSon
import fr.talraria.aceradios.reseau.Http
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Le service des podcasts : il réunit le catalogue, les suivis, les copies de flux, la file,
 * les groupes, les reportés et les pubs, et passe chaque demande de l'interface ou du lecteur
 * au dépôt qui en a la charge.
 */
class ServiceEmissions internal constructor(
    private val catalogueEmissions: DepotCatalogueEmissions,
    private val suivisEmissions: DepotSuivis,
    private val source: SourceEpisodes,
    private val stockFlux: StockFlux,
    /** Les émissions ajoutées à la main. */
    val perso: DepotEmissionsPerso,
    reglagesLecture: ReglagesEmissionsLecture,
    /** Recherche et ajout d'émissions (annuaire, adresse de flux). */
    val ajout: AjoutEmissions,
    /** Analyses partagées des épisodes (pubs, signatures). */
    val analyses: AnalyseServeur,
    episodes: CacheEpisodes,
    private val proposer: ProposerEmission,
    private val signalement: SignalementEpisodes,
    private val fileEcoute: DepotFileEcoute,
    /** Les plages de pub contestées, en attente d'envoi ou envoyées. */
    val contestations: DepotContestations,
    /** Les pubs notées par l'utilisateur, par fichier. */
    val pubsGardees: DepotPubsGardees,
    groupes: DepotGroupes,
    private val descriptions: StockDescriptions,
    reportes: DepotReportes,
) {
    val reglages: ReglagesEmissionsLecture = reglagesLecture
    /** Le cache des épisodes téléchargés. */
    val cache: CacheEpisodes = episodes
    val suivis: DepotSuivis get() = suivisEmissions
    /** La source qui vérifie les flux (serveur ou lecture locale). */
    val lecteur: SourceEpisodes get() = source
    val plagesFichier: PlagesFichier = PlagesFichier(episodes, analyses)
    /**
     * Groups receive this service's copies, trouver and aJouer as functions, so they choose
     * episodes from the same stored copies and positions.
     */
    val serviceGroupes: ServiceGroupes =
        ServiceGroupes(groupes, suivisEmissions, { copie(it).gardes }, ::trouver, ::aJouer)
    val plusTard: ServicePlusTard = ServicePlusTard(this, reportes)
    private val depotReportes = reportes

    /** Les travaux de fond (mise à jour des suivies, propositions). */
    private val portee = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The current background update, if any; mettreAJourEnFond checks it so that no second one
     * starts.
     */
    private var miseAJour: Job? = null
    private val garde = GardeMiseAJour()
    /**
     * True from the launch of a background update until it ends, even when it fails.
     */
    private val _miseAJourEnCours = MutableStateFlow(false)
    val miseAJourEnCours: StateFlow<Boolean> = _miseAJourEnCours.asStateFlow()

    // ─── Émissions et copies ───

    /** L'émission d'un identifiant : perso d'abord, puis le catalogue ; null si inconnue. */
    fun trouver(id: String): Emission? = perso.emission(id) ?: catalogueEmissions.catalogue?.emission(id)

    /** La copie gardée du flux d'une émission (vide si jamais lue). */
    fun copie(id: String): CopieFlux = stockFlux.lire(id)

    /** La fiche d'une émission : son flux vérifié à la demande de l'utilisateur. */
    suspend fun fiche(e: Emission): CopieFlux = source.verifier(e, geste = true)

    fun estDuCatalogue(id: String): Boolean = catalogueEmissions.catalogue?.emission(id) != null

    /**
     * Follows whose show can no longer be found are dropped, so this list can be shorter than
     * nombreSuivies.
     */
    private fun suivies(): List<Emission> = suivisEmissions.suivis.value.mapNotNull { trouver(it.id) }

    fun nombreSuivies(): Int = suivisEmissions.suivis.value.size

    /** Les chapitres (JSON du flux) d'un épisode ; liste vide si illisibles. */
    suspend fun chapitres(url: String): List<Chapitre> = withContext(Dispatchers.IO) {
        // A failed request or a non-ok response gives an empty list rather than an error.
        val reponse = runCatching { Http.getTiers(url, emptyMap()) }.getOrNull()?.takeIf { it.ok }
            ?: return@withContext emptyList()
        // Anything but an object with a "chapters" array, invalid JSON included, yields no
        // chapters.
        val liste = runCatching { (Json.parseToJsonElement(reponse.corps) as? JsonObject)?.get("chapters") as? JsonArray }
            .getOrNull().orEmpty()
        liste.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            // Chapters without a numeric startTime are dropped; seconds become milliseconds,
            // truncated, e.g. 75.5 gives 75500, and a missing title becomes empty.
            val debut = (o["startTime"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return@mapNotNull null
            Chapitre((debut * 1000).toLong(), (o["title"] as? JsonPrimitive)?.content.orEmpty())
        }
    }

    /** Les plages de pub que les titres des chapitres désignent. */
    suspend fun plagesDesChapitres(chapitres: String, dureeMs: Long?): List<PlagePub> =
        ChapitresEpisode.plagesPub(chapitres(chapitres), dureeMs, SourcePub.CHAPITRE_FLUX)

    // ─── Préparation de la lecture ───

    /** L'épisode de départ et sa position, d'après le suivi. */
    internal fun aJouer(e: Emission, suivi: SuiviEmission, episode: Episode): EpisodeAJouer =
        EpisodeAJouer(e, episode, suivi.depart(episode))

    /**
     * L'épisode à jouer pour [emission] : [voulu] s'il est donné (depuis le début si
     * [depuisDebut]), sinon celui que le suivi désigne, ou le plus récent.
     */
    suspend fun preparer(emission: String, voulu: String?, depuisDebut: Boolean): PreparationEmission {
        // A group id takes precedence over a show id: the group prepares its own episode, and a
        // group with none is refused as SansEpisode.
        serviceGroupes.groupe(emission)?.let { g ->
            return serviceGroupes.preparer(g)?.let { PreparationEmission.Pret(it) }
                ?: PreparationEmission.Refus(RefusEmission.SansEpisode(g.nom, false))
        }
        val e = trouver(emission) ?: return PreparationEmission.Refus(RefusEmission.Inconnue)
        // Shows without sound are refused before any feed is read.
        if (e.sansSon) return PreparationEmission.Refus(RefusEmission.SansSon(e.nom), e)
        var flux = copie(emission)
        // The feed is reread only when nothing is kept or the requested episode is missing; a
        // failed reread keeps the old copy.
        if (flux.gardes.isEmpty() || voulu != null && episodeGarde(emission, voulu) == null) {
            flux = runCatching { source.verifier(e) }.getOrDefault(flux)
        }
        val suivi = suivisEmissions.suivi(emission)
        if (voulu != null) {
            val episode = episodeGarde(emission, voulu)
                ?: return PreparationEmission.Refus(RefusEmission.EpisodeIntrouvable(e.nom), e)
            // From the start means position 0; otherwise the follow's resume point, or 0 when the
            // show is not followed.
            val position = if (depuisDebut) 0L else suivi?.depart(episode) ?: 0L
            return PreparationEmission.Pret(EpisodeAJouer(e, episode, position))
        }
        // A followed show lets ChoixEpisode pick by the follow; an unfollowed one takes the newest
        // episode, undated ones counting as 0. The refusal flag is true only when a followed show
        // has kept episodes but none to play.
        val episode = (if (suivi != null) ChoixEpisode.choisir(suivi, flux.gardes) else flux.gardes.maxByOrNull { it.date ?: 0L })
            ?: return PreparationEmission.Refus(RefusEmission.SansEpisode(e.nom, suivi != null && flux.gardes.isNotEmpty()), e)
        return PreparationEmission.Pret(suivi?.let { aJouer(e, it, episode) } ?: EpisodeAJouer(e, episode, 0L))
    }

    /** « Plus tard » : l'épisode courant est reporté, et ce qui le suit est rendu. */
    suspend fun preparerReporte(reporte: EpisodeReporte): EpisodeAJouer? {
        // Postponed first, so suivant already sees this episode as postponed.
        plusTard.reporter(reporte)
        return plusTard.suivant(reporte.ref())
    }

    /** Ce qui suivrait l'épisode en cours, dans l'ordre de [ServicePlusTard.suivant], sans relire ni écrire. */
    suspend fun prevoirSuite(emission: String, episode: String): EpisodeAJouer? {
        val cle = cleDe(emission, episode)
        // The current episode joins the postponed references as passed, so none of the steps below
        // can return it.
        val refs = plusTard.reportes.value.map { it.ref() } + RefEpisode(emission, episode, cle, passee = true)
        // Same steps as the real next, queue, group, same show without rereading, then new
        // episodes of the shows following this one, but nothing is written.
        return suivanteDeLaFile(episode, cle, refs)
            ?: suiteDuGroupe(emission, episode, refs)
            ?: suiteDansLEmission(emission, refs, false)
            ?: nouveaute(emission, false, ordreApres(emission), refs)
    }

    /** L'utilisateur passe à la suite : l'épisode est dépassé, puis la suite est choisie. */
    suspend fun suivante(emission: String, episode: String, cle: String?, date: Long?): EpisodeAJouer? {
        // Done before choosing, so the follow and the queue already reflect the skip when plusTard
        // looks at them.
        suivisEmissions.passer(emission, episode, date, cle)
        fileEcoute.retirer(episode, cle)
        return plusTard.suivant(RefEpisode(emission, episode, cle.orEmpty(), date))
    }

    /** L'épisode est allé à sa fin : il est marqué écouté, sort de la file, et la suite est rendue. */
    suspend fun finDEpisode(emission: String, episode: String, prevu: EpisodeAJouer?, cle: String?, date: Long?): EpisodeAJouer? {
        suivisEmissions.termine(emission, episode)
        // The group service is told only when the episode is still in the kept copy.
        episodeGarde(emission, episode)?.let { serviceGroupes.copiesEcoutees(emission, it) }
        fileEcoute.retirer(episode, cle)
        // A next given by the caller wins; only without one is plusTard asked.
        return prevu ?: plusTard.suivant(RefEpisode(emission, episode, cle.orEmpty(), date))
    }

    fun noterPosition(emission: String, episode: String, positionMs: Long, dureeMs: Long?, cle: String?) {
        suivisEmissions.noterPosition(emission, episode, positionMs, dureeMs, cle)
        serviceGroupes.positionSuit(emission, episode, positionMs, dureeMs)
    }

    // ─── Suites : file, groupe, émission, nouveautés ───

    /** La première entrée de la file après l'épisode courant, hors [refs]. */
    fun suivanteDeLaFile(episode: String, cle: String?, refs: List<RefEpisode>): EpisodeAJouer? {
        // Entries matching any reference in refs are removed before the search, so postponed and
        // passed episodes are skipped.
        val file = fileEcoute.file.value.filterNot { f -> refs.any { it.est(f.emission, f.episode, f.cle) } }
        val entree = FileEcoute.suivante(file, episode, cle) ?: return null
        // An entry whose show is unknown or whose episode is no longer kept ends the search with
        // null rather than moving on to a later entry.
        val e = trouver(entree.emission) ?: return null
        val ep = episodeGarde(entree.emission, entree.episode) ?: return null
        return suivisEmissions.suivi(e.id)?.let { aJouer(e, it, ep) } ?: EpisodeAJouer(e, ep, 0L)
    }

    fun suiteDuGroupe(emission: String, episode: String, refs: List<RefEpisode>): EpisodeAJouer? =
        serviceGroupes.suivant(emission, episode, refs)

    /** L'épisode suivant de la même émission, pour un suivi qui enchaîne ; [relire] relit d'abord son flux. */
    suspend fun suiteDansLEmission(emission: String, refs: List<RefEpisode>, relire: Boolean): EpisodeAJouer? {
        val e = trouver(emission) ?: return null
        // Only a follow whose mode chains episodes gives a next here; other follows and unfollowed
        // shows give null.
        val suivi = suivisEmissions.suivi(emission)?.takeIf { it.mode.enchaine } ?: return null
        // A failed reread falls back to the stored copy.
        val gardes = if (relire) runCatching { source.verifier(e).gardes }.getOrElse { copie(emission).gardes } else copie(emission).gardes
        // MasqueReportes hides the refs from the follow, so ChoixEpisode cannot pick them.
        val episode = ChoixEpisode.choisir(MasqueReportes.masquer(suivi, refs), gardes) ?: return null
        return aJouer(e, suivi, episode)
    }

    /** Les émissions suivies à parcourir après [emission], une par groupe. */
    fun ordreApres(emission: String): List<String> =
        EnsembleJournaux.ordreSuivantes(suivisEmissions.suivis.value.map { it.id }, emission) { id ->
            serviceGroupes.groupeDe(id)?.id ?: trouver(id)?.takeIf(EnsembleJournaux::estJournal)?.let(EnsembleJournaux::groupe)
        }

    /**
     * Le premier inédit parmi les émissions suivies de l'[ordre] (par défaut [origine] seule) ;
     * [relire] relit d'abord leurs flux.
     */
    suspend fun nouveaute(
        origine: String,
        relire: Boolean,
        ordre: List<String> = listOf(origine),
        refs: List<RefEpisode> = emptyList(),
    ): EpisodeAJouer? {
        // Reread failures are ignored; the stored copies are used either way.
        if (relire) ordre.mapNotNull(::trouver).forEach { runCatching { source.verifier(it) } }
        // Follows are masked by refs, and groups and their refus list are read from the group
        // depot's current state.
        val choix = NouveauteEmissions.premiere(
            ordre, MasqueReportes.masquer(suivisEmissions.suivis.value, refs), ::trouver, { copie(it).gardes },
            serviceGroupes.depot.etat.value.groupes, serviceGroupes.depot.etat.value.refus,
        ) ?: return null
        val suivi = suivisEmissions.suivi(choix.emission.id) ?: return EpisodeAJouer(choix.emission, choix.episode, 0L)
        return aJouer(choix.emission, suivi, choix.episode)
    }

    // ─── File d'écoute ───

    fun ajouterALaFile(emission: String, episode: Episode) {
        // An unknown show is ignored without error.
        val e = trouver(emission) ?: return
        fileEcoute.ajouter(EntreeFile.de(e, episode))
    }

    /** Ajoute à la file les nouveautés des émissions suivies. */
    fun remplirFile() {
        // The new episodes are computed against the current queue, then added in one call.
        fileEcoute.ajouterTout(
            FileEcoute.nouveautes(suivisEmissions.suivis.value, fileEcoute.file.value, { copie(it).gardes }, ::trouver),
        )
    }

    // ─── Suivis ───

    fun suivre(emission: Emission, mode: ModeSuivi) {
        suivisEmissions.suivre(emission.id, mode)
        // Une émission perso suivie est proposée au catalogue, si le réglage le permet.
        if (EmissionsPerso.estPerso(emission.id)) portee.launch { runCatching { proposer.proposer(emission.flux) } }
        // The feed is read at once in the background; failures are swallowed so following never
        // fails on the network.
        portee.launch { runCatching { source.verifier(emission) } }
    }

    /** Cesse de suivre l'émission et efface ce qui s'y rattache. */
    fun oublier(id: String) {
        // Everything tied to the show goes: the follow, its queue entries, its postponed episodes,
        // its stored feed copy and its stored descriptions.
        suivisEmissions.nePlusSuivre(id)
        fileEcoute.remplacer(fileEcoute.file.value.filterNot { it.emission == id })
        depotReportes.retirerDe(id)
        stockFlux.oublier(id)
        descriptions.oublier(id)
    }

    fun marquer(emission: String, episode: String, ecoute: Boolean) {
        val ep = episodeGarde(emission, episode)
        // The episode url and date are passed only when the episode is still kept; otherwise both
        // are null.
        suivisEmissions.marquer(emission, episode, ecoute, ep?.let(CleEpisode::url), ep?.date)
        if (ecoute && ep != null) serviceGroupes.copiesEcoutees(emission, ep)
    }

    /** Le résultat d'un marquage en masse : combien d'épisodes, et les suivis d'avant pour l'annuler. */
    data class Marquage(val nombre: Int, val avant: List<SuiviEmission>)

    /** Marque écoutés les épisodes parus jusqu'à [seuil] (secondes) ; null si l'émission n'est pas suivie. */
    fun marquerAvant(emission: String, seuil: Long): Marquage? {
        /**
         * An unfollowed show gives null before anything changes; otherwise the follows before the
         * change are returned so annulerMarquage can restore them, and the count comes from the
         * same copy used for marking.
         */
        val suivi = suivisEmissions.suivi(emission) ?: return null
        val avant = suivisEmissions.suivis.value
        val gardes = copie(emission).gardes
        val nombre = MarquageEnMasse.concernes(suivi, gardes, seuil).size
        suivisEmissions.remettre(MarquageEnMasse.marquer(suivi, gardes, seuil))
        return Marquage(nombre, avant)
    }

    fun annulerMarquage(avant: List<SuiviEmission>) = suivisEmissions.restaurer(avant)

    // ─── Vérifications des flux ───

    /** Vérifie le flux de chaque émission suivie, puis remplit la file : un passage à la fois, au plus un en 300 s ([GardeMiseAJour]). */
    suspend fun verifierSuivies() {
        // The finally releases the guard even when a check throws or the coroutine is cancelled,
        // so later passes are not blocked.
        if (!garde.autoriser(System.currentTimeMillis() / 1000)) return
        try {
            // One failing feed does not stop the checks of the others.
            suivies().forEach { runCatching { source.verifier(it) } }
            remplirFile()
        } finally { garde.terminer() }
    }

    /** Lance [verifierSuivies] en fond, une seule fois à la fois. */
    fun mettreAJourEnFond() {
        // A call while a job is active does nothing; the flag stays true until that job ends.
        if (miseAJour?.isActive == true) return
        _miseAJourEnCours.value = true
        miseAJour = portee.launch {
            // Cleared in finally, so the flag also drops when verifierSuivies returns early on the
            // guard or throws.
            try { verifierSuivies() } finally { _miseAJourEnCours.value = false }
        }
    }

    /** Attend la fin de la mise à jour en cours, s'il y en a une. */
    suspend fun attendreCopies() {
        // Returns at once when no update was ever started or the last one is done.
        miseAJour?.join()
    }

    /** Relit les journaux suivis dont la copie est trop ancienne. */
    suspend fun rafraichirJournaux() {
        val maintenant = System.currentTimeMillis() / 1000
        suivies().filter(EnsembleJournaux::estJournal).forEach { e ->
            val c = copie(e.id)
            // Only news shows whose copy EnsembleJournaux deems stale, from the last check and
            // last failure times, are reread; failures are ignored.
            if (EnsembleJournaux.aRafraichir(c.verifieLe, c.echecLe, maintenant)) runCatching { source.verifier(e) }
        }
    }

    /** Relit les derniers épisodes des émissions suivies du catalogue, puis remplit la file. */
    suspend fun relireNouveautes() {
        signalement.relire(suivies())
        remplirFile()
    }

    /** Avant la fin d'un épisode : relit les flux suivis qui n'ont pas été lus depuis un moment. */
    suspend fun relireAvantLaFin(): BilanFinEpisode {
        val maintenant = System.currentTimeMillis() / 1000
        var relus = 0
        var sautes = 0
        var nouveaux = 0
        for (e in suivies()) {
            val avant = copie(e.id)
            // Copies still fresh for FinEpisode count as skipped; a failed reread counts as
            // neither reread nor skipped.
            if (!FinEpisode.aRelire(avant.verifieLe, avant.echecLe, maintenant)) { sautes++; continue }
            val apres = runCatching { source.verifier(e) }.getOrNull() ?: continue
            // FinEpisode.nouveaux compares the ids kept before with the reread episodes, and its
            // counts are summed over all shows.
            relus++
            nouveaux += FinEpisode.nouveaux(avant.gardes.map { it.id }.toSet(), apres.gardes)
        }
        return BilanFinEpisode(relus = relus, sautes = sautes, nouveaux = nouveaux)
    }

    // ─── Tuile et reprise ───

    /** Les entrées de la tuile : chaque suivi avec ses épisodes gardés et son groupe de journal. */
    fun entreesTuile(): List<EntreeDernierParu> = suivisEmissions.suivis.value.mapNotNull { s ->
        val e = trouver(s.id) ?: return@mapNotNull null
        // Shows no longer found are left out, and a group is set only for news shows.
        EntreeDernierParu(s, copie(s.id).gardes, e.takeIf(EnsembleJournaux::estJournal)?.let(EnsembleJournaux::groupe))
    }

    fun dernierParuNonEcoute(): EpisodeAJouer? {
        // The group depot's refus list is passed along with the entries; a chosen show that is not
        // followed starts at 0.
        val choix = LancementTuile.dernierParuNonEcoute(entreesTuile(), serviceGroupes.depot.etat.value.refus) ?: return null
        val e = trouver(choix.emission) ?: return null
        return suivisEmissions.suivi(e.id)?.let { aJouer(e, it, choix.episode) } ?: EpisodeAJouer(e, choix.episode, 0L)
    }

    /** La première émission suivie encore jamais écoutée qui a un épisode à amorcer. */
    fun premiereALancer(): Emission? = suivisEmissions.suivis.value.firstNotNullOfOrNull { s ->
        trouver(s.id)?.takeIf { !it.sansSon && s.ecoutes.isEmpty() && s.enCours == null && copie(s.id).gardes.isNotEmpty() }
    }

    /** La reprise du dernier podcast écouté, sauf si une radio a été écoutée depuis ([derniereRadioLe]). */
    fun propositionReprise(derniereRadioLe: Long?): PropositionReprise? {
        // Without a last listened podcast there is no proposal.
        val derniere = suivisEmissions.derniere.value ?: return null
        return RepriseEmission.proposer(
            derniereRadioLe, derniere, suivisEmissions.suivi(derniere.emission), copie(derniere.emission).gardes,
        )
    }

    /** Ce qu'une reprise a fait : son bilan, et les suivis d'avant pour l'annuler. */
    data class ResultatReprise(val bilan: BilanReprise, val avant: List<SuiviEmission>)

    /** Reprend les podcasts d'une autre application : suivis, écoutes, positions et vitesses. */
    fun reprendrePodcasts(plan: PlanReprise): ResultatReprise {
        /**
         * The follows before the import are returned so annulerReprise can restore them exactly.
         */
        val avant = suivisEmissions.suivis.value
        val maintenant = System.currentTimeMillis() / 1000
        for (r in plan.emissions) {
            // A feed already known, manual or in the catalogue, is reused; otherwise a manual show
            // is created and added, and a feed that cannot make one is skipped.
            val e = emissionDuFlux(r.flux)
                ?: EmissionsPerso.creer(r.titre, r.flux, null)?.also(perso::ajouter)
                ?: continue
            // An imported show not yet followed is followed in SUITE_MAINTENANT mode before its
            // history is merged.
            if (suivisEmissions.suivi(e.id) == null) suivisEmissions.suivre(e.id, ModeSuivi.SUITE_MAINTENANT)
            suivisEmissions.transformer(e.id) { ReprisePodcasts.fusionner(it, r, maintenant) }
        }
        /**
         * The plan's orphans are appended to those already kept.
         */
        if (plan.orphelins.isNotEmpty()) suivisEmissions.garderOrphelins(suivisEmissions.orphelins() + plan.orphelins)
        return ResultatReprise(plan.bilan, avant)
    }

    fun annulerReprise(r: ResultatReprise) = suivisEmissions.restaurer(r.avant)

    private fun emissionDuFlux(flux: String): Emission? {
        // Feeds are compared by their RemplacementCatalogue key rather than the raw address,
        // manual shows before the catalogue.
        val cle = RemplacementCatalogue.cle(flux)
        return (perso.liste.value + catalogueEmissions.catalogue?.emissions.orEmpty())
            .firstOrNull { RemplacementCatalogue.cle(it.flux) == cle }
    }

    /** L'OPML des émissions suivies. */
    fun exporterOpml(): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"2.0\"><head><title>Émissions</title></head><body>\n")
        // Only follows whose show is found are exported, with names and addresses escaped by
        // xml().
        suivies().forEach { e -> append("<outline type=\"rss\" text=\"${xml(e.nom)}\" title=\"${xml(e.nom)}\" xmlUrl=\"${xml(e.flux)}\"/>\n") }
        append("</body></opml>\n")
    }

    /**
     * & is replaced first; doing it later would turn the &lt; just produced into &amp;lt;.
     */
    private fun xml(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Empty when the episode is not kept.
     */
    private fun cleDe(emission: String, episode: String): String =
        episodeGarde(emission, episode)?.let(CleEpisode::url).orEmpty()

    // ─── Pubs ───

    /** Signale une plage de pub de l'épisode au serveur. */
    suspend fun signalerPub(
        emission: String, episode: String, debutS: Double, finS: Double, fichier: FichierVise?, repliSansFichier: Boolean,
    ): ResultatSignalement = analyses.signaler(episode, debutS, finS, fichier, repliSansFichier)

    /** Conteste une plage de pub : gardée en attente, puis envoyée. */
    suspend fun contesterPub(emission: String, episode: String, plage: PlagePub, fichier: FichierVise?): ResultatSignalement {
        // The range starts as not sent and carries the file's duration and size when known.
        val contestee = PlageContestee(plage.debutMs, plage.finMs, false, fichier?.dureeS, fichier?.taille)
        // Stored before sending, so a failed send stays pending for rejouerContestations.
        contestations.ajouter(episode, contestee)
        return envoyerContestation(episode, contestee)
    }

    /** Envoie une contestation ; reçue, elle est marquée envoyée. */
    suspend fun envoyerContestation(episode: String, plage: PlageContestee): ResultatSignalement {
        // A file reference is rebuilt only when a duration was saved.
        val fichier = plage.dureeS?.let { FichierVise(it, plage.taille) }
        // Stored milliseconds become seconds for the server, e.g. 90500 gives 90.5.
        val resultat = analyses.contester(episode, plage.debutMs / 1000.0, plage.finMs / 1000.0, fichier)
        // Only RECU or CONFIRME mark it sent; any other result leaves it pending.
        if (resultat == ResultatSignalement.RECU || resultat == ResultatSignalement.CONFIRME) {
            contestations.marquerEnvoyee(episode, plage)
        }
        return resultat
    }

    /** La pub n'est plus contestée : elle redevient une pub. */
    fun remettreEnPub(episode: String, pub: PlagePub) {
        // Nothing happens when no stored contestation matches the ad range.
        ContestationsPubs.trouver(pub, contestations.de(episode))?.let { contestations.retirer(episode, it) }
    }

    /** Renvoie les contestations restées en attente. */
    suspend fun rejouerContestations() = RejeuContestations.rejouer(contestations, ::envoyerContestation)
}
