/*
 * Runs radio and episode playback as a Media3 library service. onCreate builds the ExoPlayer,
 * wires the helper objects around it, subscribes to EtatLecture and settings flows on one
 * main-thread scope, and builds the MediaLibrarySession last. Station requests from the session,
 * the next-station control and the reconnection loop all go through resoudre, which turns a
 * request media id into a playable MediaItem carrying the stream URL and headers. The helpers
 * share the service's internal fields, such as stationCourante, the waiting state machine and the
 * reconnection counters, so those fields must be in place before a helper reads them. onDestroy
 * stops the helpers, cancels the scope and then releases the session and its player.
 */
package fr.talraria.aceradios.lecture

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import com.google.common.collect.ImmutableList
import fr.talraria.aceradios.MainActivity
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.Bibliotheque
import fr.talraria.aceradios.coeur.CycleFavoris
import fr.talraria.aceradios.coeur.GainRadio
import fr.talraria.aceradios.coeur.MachineAttente
import fr.talraria.aceradios.coeur.Methode
import fr.talraria.aceradios.coeur.Noeud
import fr.talraria.aceradios.coeur.RaisonAttente
import fr.talraria.aceradios.coeur.Reprise
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.Titre
import fr.talraria.aceradios.coeur.TitrePrecharge
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Most behaviour lives in helper objects that take this service as a parameter and read or write
 * its internal fields, so this class mostly builds those helpers and routes calls to them.
 */
class LectureService : MediaLibraryService() {

    /**
     * Assigned in onCreate before any listener, helper or collector touches it, so any read before
     * onCreate throws UninitializedPropertyAccessException.
     */
    internal lateinit var player: ExoPlayer
    internal lateinit var identification: IdentificationAudio
    internal lateinit var apprentissage: ApprentissageBase
    internal lateinit var extraits: ExtraitsEcoute
    internal lateinit var suivi: SuiviTitres
    internal var session: MediaLibrarySession? = null

    /**
     * The lambda counts a waiting state as active while EtatLecture.attente holds a non-null
     * value.
     */
    internal val relaisFocus by lazy { RelaisFocusRadio(this) { EtatLecture.attente.value != null } }
    internal val ecouteur by lazy { EcouteurLecteur(this) }
    internal val precharge by lazy { PrechargeStation(this) }
    /** Minuterie de sommeil : baisse le volume puis coupe. */
    internal val minuterie by lazy {
        // The volume callback is skipped while the radio is muted for a wait, so a fade cannot
        // unmute it. Stopping also resets the volume to 1 and clears the mute flag. The remaining
        // episode time is only given during an episode with a known duration: a duration of 600000
        // ms at position 450000 gives 150000. Otherwise it is null.
        MinuterieLecture(
            scope = scope,
            volume = { v -> if (!attenteLecture.radioMuette) player.volume = v },
            arreterLecture = {
                attente.arreter(0L)
                player.pause()
                player.volume = 1f
                attenteLecture.radioMuette = false
            },
            majBoutons = { majBoutons() },
            noterDuree = { m -> radios.reglages.noterMinuterie(m) },
            restantEpisodeMs = {
                if (episodes.enCours() && player.duration > 0L) {
                    (player.duration - player.currentPosition).coerceAtLeast(0L)
                } else {
                    null
                }
            },
        )
    }
    /** Verrou du cycle des favoris. */
    private val verrouCycle = Any()
    /** La station en lecture ; null si aucune. */
    internal var stationCourante: Station? = null
    internal var aJoue = false
    /** Horodatage du décrochage ; remis à 0 quand la relance abandonne. */
    internal var debutCoupure = 0L
    /** Numéro de la prochaine tentative de relance. */
    internal var essai = 0
    /**
     * Coroutine of the current reconnection loop; relancer checks it so that only one loop runs at
     * a time.
     */
    internal var relance: Job? = null
    /** Lecteur de l’attente sonore. */
    internal lateinit var attente: LecteurAttente
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the other collectors.
     * Main.immediate runs work on the main thread, and runs it at once if already there. The scope
     * is cancelled in onDestroy.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val fonduEntree = FonduEntree(scope)
    /**
     * LinkedHashMap keeps its keys in insertion order.
     */
    internal val recherches: MutableMap<String, List<MediaItem>> = LinkedHashMap()
    internal val notification = NotificationLecture(this)
    internal val lecteurs = LecteursAudio(this)
    internal val pubs = PubsLecture(this)
    internal val titres = TitresAvantEcoute(this)
    internal val emissions = EmissionsLecture(this)
    internal val suivant = SuivantLecture(this)
    internal val plusTard = PlusTardLecture(this)
    internal val bascule = BasculeLecture(this)
    internal val episodes = LectureEmission(this)
    internal val pubsEpisode = PubsEpisode(this)
    internal val relais = RelaisLecture(this)
    /**
     * Other code asks it for the current waiting reason with machine.etat(maintenantMs()), for
     * example to tell whether an ad is in progress.
     */
    internal val machine = MachineAttente()
    /**
     * The player and attente arguments are lambdas, so each call reads the field as it is at that
     * moment rather than the object seen when this lazy value was first built.
     */
    internal val attenteLecture by lazy {
        AttenteLecture(
            scope,
            { player },
            { attente },
            machine,
            lecteurDisponible = { propositions.disponible() },
            proposerAttente = { rappel -> propositions.attente(rappel) },
            etatLecteur = { propositions.etat() },
            musiqueActive = {
                (getSystemService(Context.AUDIO_SERVICE) as AudioManager).isMusicActive
            },
        )
    }
    internal val propositions by lazy { PropositionsMyMusic(this) }
    internal val entreesAuto by lazy { EntreesAuto(this) }
    /**
     * elapsedRealtime of the last station change asked by the user; debutPochette starts from the
     * same instant.
     */
    internal var debutSuivante = 0L
    /**
     * Volatile makes a write from one thread visible to the others that read these two fields.
     */
    @Volatile
    internal var debutPochette = 0L
    @Volatile
    internal var pochetteAttendue: String? = null
    /**
     * Delegated to the pubs property, so reading or writing it here reads or writes
     * pubs.pubParCue.
     */
    internal var pubParCue: Boolean by pubs::pubParCue

    override fun onCreate() {
        // Paired with DiagnosticAudio.arreter at the start of onDestroy.
        DiagnosticAudio.suivre(this)
        super.onCreate()
        // The player must exist before the listener is added and before relaisFocus starts
        // following it just below.
        player = lecteurs.nouveauLecteur(false)
        // The ad check used by suivi is true when the waiting machine's current reason is PUB. ID3
        // ad signals are reported with no duration and no id.
        suivi = SuiviTitres(
            radios,
            scope,
            ::surTitre,
            notification::afficherJaquette,
            enPub = { machine.etat(maintenantMs()).raison == RaisonAttente.PUB },
            sourceID3 = { pubDetectee(null, null, "ID3") },
        )
        player.addListener(ecouteur)
        relaisFocus.suivre(player)
        attente = LecteurAttente(this, scope, radios.sons)
        // The bitrate lambda prefers the average bitrate and falls back to the nominal one. A
        // detected ad is only passed on when it belongs to the current station and lasts over 1000
        // ms: an 800 ms match is dropped.
        identification = IdentificationAudio(
            app = radios,
            scope = scope,
            station = { stationCourante },
            enLecture = { player.isPlaying },
            pubEnCours = { machine.etat(maintenantMs()).raison == RaisonAttente.PUB },
            // Débit moyen du flux, sinon débit nominal ; null si aucun n’est connu.
            debit = {
                player.audioFormat?.let { format ->
                    format.averageBitrate.takeIf { it > 0 } ?: format.bitrate.takeIf { it > 0 }
                }
            },
            dernierTitreAutreMs = { suivi.dernierTitreAutreMs },
            surReconnu = { s, t ->
                suivi.publierReconnu(
                    s,
                    t,
                    identification.source,
                    identification.score,
                    identification.confiance,
                )
            },
            surPublicite = { s, id, dureeMs ->
                if (s.id == stationCourante?.id && dureeMs > 1000L)
                    pubDetectee(dureeMs, id, "base acé")
            },
        )
        // Built with the same station, playing and ad-check lambdas as the recognition and excerpt
        // helpers, so all three see the same state.
        apprentissage = ApprentissageBase(
            radios,
            scope,
            station = { stationCourante },
            enLecture = { player.isPlaying },
            pubEnCours = { machine.etat(maintenantMs()).raison == RaisonAttente.PUB },
        )
        extraits = ExtraitsEcoute(
            radios,
            scope,
            station = { stationCourante },
            enLecture = { player.isPlaying },
            pubEnCours = { machine.etat(maintenantMs()).raison == RaisonAttente.PUB },
        )
        scope.launch { radios.sons.actualiser() }
        // Each collector below runs for the lifetime of the scope. Those that change what the
        // buttons show call majBoutons after handling the value.
        pubs.surveiller()
        // Commandes venues de l’écran de lecture.
        scope.launch { EtatLecture.signalerPub.collect { pubs.signaler() } }
        scope.launch { EtatLecture.pasUnePub.collect { pubs.pasUnePub() } }
        scope.launch { EtatLecture.retirerPubNotee.collect { id -> pubsEpisode.retirerPubNotee(id) } }
        scope.launch { EtatLecture.annulerPassage.collect { p -> plusTard.annuler(p) } }
        scope.launch { EtatLecture.affichage.collect(AffichagePubCollector(this@LectureService)) }
        // A new FinPubCollector is built for each value, and the buttons are refreshed after it
        // runs.
        scope.launch { EtatLecture.attente.collect { FinPubCollector(this@LectureService).emit(it); majBoutons() } }
        precharge.demarrer()
        suivant.demarrer()
        plusTard.demarrer()
        scope.launch { radios.reglages.attente.collect(ReglagesCollector(this@LectureService)) }
        scope.launch {
            EtatLecture.reconnaitreMaintenant.collect { identification.manuelle() }
        }
        scope.launch {
            EtatLecture.commandeMinuterie.collect { minutes -> minuterie.commande(minutes) }
        }
        scope.launch { radios.morceaux.entrees.collect { DernierAffichageCollector(this@LectureService).emit(it); majBoutons() } }
        // La première valeur est l’état courant : seuls les changements comptent.
        scope.launch {
            radios.reglages.pochetteRadioStations.drop(1).collect { PochettesCollector(this@LectureService).emit(it); majBoutons() }
        }
        scope.launch { EtatLecture.titreExterne.collect { PartageCollector(this@LectureService).emit(it); majBoutons() } }
        scope.launch { EtatLecture.titreEcarte.collect { TitreEcarteCollector(this@LectureService).emit(it); majBoutons() } }
        scope.launch { EtatLecture.titre.collect(TitreCourantCollector(this@LectureService)) }
        scope.launch { radios.aimes.liste.collect { majBoutons() } }
        // Playback is started after the collector has handled the request.
        scope.launch { EtatLecture.ecouterMaintenant.collect { EcouterCollector(this@LectureService).emit(it); player.play() } }

        // Controllers get the wrapper from lecteurs.enveloppe, not the raw player. The bitmap
        // loader is given a callback that does nothing. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing pending intent with request code 0, and FLAG_IMMUTABLE is required on
        // recent Android versions.
        session = MediaLibrarySession.Builder(
            this,
            lecteurs.enveloppe(player),
            RappelSession(this),
        )
            .setBitmapLoader(
                ImagesLecture.ChargeurBitmaps(this, scope) { _, _, _ -> }
            )
            // Au clic sur la notification, ouvre l'écran de lecture
            // plutôt que de relancer une nouvelle MainActivity.
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(
                        this,
                        MainActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra(MainActivity.EXTRA_ECRAN, "lecture"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .setCustomLayout(notification.boutonsVoiture())
            .build()
        // Set once the session exists, so the custom notification replaces the default one.
        setMediaNotificationProvider(notification.fournisseur())
    }

    /**
     * Every controller gets the same session; after onDestroy this returns null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    internal fun nouveauLecteur(
        precharge: Boolean,
        capture: () -> Boolean = { true },
        compteur: TransferListener? = null,
    ): ExoPlayer = lecteurs.nouveauLecteur(precharge, capture, compteur)

    internal fun basculerVers(nouveau: ExoPlayer, finAccroche: Long? = null) {
        lecteurs.basculerVers(nouveau, finAccroche)
    }

    /** Reprend la station déjà préchargée ; false si ce n’est pas elle. */
    internal fun promouvoirDepuisListe(s: Station): Boolean {
        if (precharge.stationPrechargee != s.id) return false
        debutSuivante = SystemClock.elapsedRealtime()
        debutPochette = debutSuivante
        pochetteAttendue = null
        JournalPrechargement.noter("station demandée ${s.id} (liste, voiture ou reprise) : préchargée, reprise")
        scope.launch { precharge.basculer(s) }
        return true
    }

    internal fun arreterAncienne() {
        lecteurs.arreterAncienne()
    }

    internal fun jouerItem(item: MediaItem) {
        lecteurs.jouerItem(item)
    }

    internal fun boutonsVoiture(): ImmutableList<CommandButton> = notification.boutonsVoiture()

    internal fun majBoutons() {
        notification.majBoutons()
    }

    /**
     * The artwork URI is built from the package name and the node's image. Browsable nodes are
     * typed as folders and playable ones as stations.
     */
    internal fun versMediaItem(n: Noeud): MediaItem =
        MediaItem.Builder()
            .setMediaId(n.id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(n.titre)
                    .setSubtitle(n.sousTitre)
                    .setIsBrowsable(n.navigable)
                    .setIsPlayable(n.jouable)
                    // 31 : dossier de stations, 4 : station de radio.
                    .setMediaType(if (n.navigable) 31 else 4)
                    .setArtworkUri(FournisseurImages.uri(packageName, n.image))
                    .build()
            )
            .build()

    /**
     * Returns silently when no favourite can be played. The preloaded player is used when basculer
     * accepts the station; otherwise the station is resolved and played from scratch.
     */
    internal fun stationSuivante() {
        GestesUtilisateur.noterSuivant()
        val n = cibleSuivante() ?: return
        debutSuivante = SystemClock.elapsedRealtime()
        debutPochette = debutSuivante
        pochetteAttendue = null
        scope.launch {
            if (!precharge.basculer(n)) jouer(n)
        }
    }

    /** Prochaine favorite disponible dans le cycle, ou null s’il n’y en a aucune. */
    internal fun cibleSuivante(): Station? {
        // Returns null when the catalogue is not loaded or no favourite is available. Under the
        // lock, the saved order is filtered to available stations and the stored cycle is
        // normalised against it and the current station. The cycle is written back only when
        // normalising changed it, and the next id is then mapped back to a catalogue station.
        val catalogue = radios.catalogue.catalogue
        val favoris = radios.reglages.favoris.value
        val courante = stationCourante?.id
        if (catalogue != null && catalogue.stations.any { it.id in favoris && it.disponible }) {
            synchronized(verrouCycle) {
                val ordre = radios.reglages.ordreFavoris.value
                val disponibles = ordre.filter { catalogue.station(it)?.disponible == true }.toSet()
                val cycle = radios.reglages.cycleFavoris
                val normalise = CycleFavoris.normaliser(cycle, ordre, disponibles, courante)
                if (normalise != cycle) radios.reglages.cycleFavoris = normalise
                return CycleFavoris.suivante(normalise, disponibles, courante)?.let { catalogue.station(it) }
            }
        }
        return null
    }

    /**
     * An IOException from resoudre ends the coroutine quietly; unless the call was silent,
     * resoudre has already set the error message.
     */
    internal fun jouer(s: Station) {
        DemarrageLecture.toucher("station ${s.id} (⏭ ou reprise)")
        scope.launch {
            val item = try {
                resoudre(MediaItem.Builder().setMediaId(s.id).build())
            } catch (e: IOException) {
                return@launch
            }
            player.setMediaItem(item)
            player.prepare()
            player.play()
        }
    }

    /**
     * During an episode the control moves to the next episode; otherwise it moves to the next
     * favourite station.
     */
    internal fun suivanteDemandee() {
        if (episodes.enCours()) {
            episodes.emissionSuivante()
        } else {
            stationSuivante()
        }
    }

    /**
     * When the app's task is swiped away, the service stops itself only if playback is not
     * requested or nothing is queued; otherwise it keeps running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    /**
     * Helpers are stopped while the scope is still alive, and the scope is cancelled before the
     * session's player is released.
     */
    override fun onDestroy() {
        DiagnosticAudio.arreter(this)
        precharge.arreter()
        radios.collecte.lecture = false
        radios.ecoutes.fin()
        suivi.arreter()
        emissions.arreter()
        relais.arreter()
        pubsEpisode.arreter()
        identification.arreter()
        extraits.arreter()
        apprentissage.arreter()
        relaisFocus.liberer()
        minuterie.liberer()
        attente.liberer()
        EtatLecture.definirAttente(null)
        scope.cancel()
        // Libère le lecteur et la session.
        session?.let {
            // This releases the player that was given to the session, which is the wrapper from
            // lecteurs.enveloppe.
            it.player.release()
            it.release()
        }
        session = null
        super.onDestroy()
    }

    /**
     * Titles from the API source still reach the learning helper and the timer, but they do not
     * advance the waiting machine.
     */
    internal fun surTitre(s: Station, t: Titre, methode: Methode) {
        apprentissage.surTitre(s, t, methode)
        minuterie.surTitre(t)
        if (methode != Methode.API) {
            machine.titreRecu()
            appliquerAttente()
        }
    }

    internal fun afficherPrecharge(s: Station, p: TitrePrecharge) {
        notification.afficherPrecharge(s, p)
    }

    internal suspend fun titreSansEcouter(s: Station) = titres.titreSansEcouter(s)

    /**
     * Wall-clock milliseconds, unlike the elapsedRealtime used for timing; debutCoupure is
     * compared against this clock.
     */
    internal fun maintenantMs(): Long = System.currentTimeMillis()

    internal fun pubDetectee(dureeMs: Long?, id: Long?, source: String) {
        pubs.pubDetectee(dureeMs, id, source)
    }

    internal fun appliquerAttente() {
        attenteLecture.appliquer()
    }

    /** Relance la station courante après une coupure, avec des délais croissants. */
    internal fun relancer() {
        // The loop keeps going while playback is requested and less than 900000 ms (15 min) have
        // passed since debutCoupure. The wait is DELAIS[essai], and the last entry is reused from
        // index 5 on, so attempts come after 2 s, 5 s, 10 s and 30 s, then every 60 s. An
        // IOException skips to the next wait. If debutCoupure is 0, the elapsed time is huge and
        // the loop gives up at once.
        if (relance?.isActive == true) return
        val s = stationCourante ?: return
        relance = scope.launch {
            while (player.playWhenReady && maintenantMs() - debutCoupure < 900_000L) {
                delay(DELAIS.getOrElse(essai) { DELAIS.last() })
                essai++
                if (!player.playWhenReady) return@launch
                val item = try {
                    resoudre(MediaItem.Builder().setMediaId(s.id).build())
                } catch (e: IOException) {
                    continue
                }
                // The waiting machine is told a connection is starting, with the station's preroll
                // length, before the new item is prepared.
                machine.connexion(maintenantMs(), s.prerollS)
                appliquerAttente()
                player.setMediaItem(item)
                player.prepare()
                player.play()
                return@launch
            }
            // Giving up shows an error, resets debutCoupure and essai, and pauses. The loop itself
            // resets them only on this path.
            if (player.playWhenReady) {
                EtatLecture.erreur.value = "Reconnexion impossible : la radio ne répond plus."
                debutCoupure = 0L
                essai = 0
                player.pause()
            }
        }
    }

    /** Transforme une demande (station, émission, recherche, hasard) en élément jouable. */
    internal suspend fun resoudre(
        demande: MediaItem,
        silencieux: Boolean = false,
        pourAttente: Boolean = false,
    ): MediaItem {
        val app = radios
        if (!pourAttente && !silencieux) {
            // Automotive entries are tried first, except for silent calls and wait audio. Any
            // non-episode request, unless it is for wait audio, cancels the current episode.
            entreesAuto.resoudre(demande)?.let { return it }
        }
        if (!pourAttente && !MediaIdEmission.estEmission(demande.mediaId)) {
            episodes.annuler()
        }
        if (MediaIdEmission.estEmission(demande.mediaId)) {
            return episodes.resoudre(demande.mediaId, demande.requestMetadata.extras)
        }
        // The timing log is skipped for silent calls.
        val chrono = DemarrageLecture.chrono.takeUnless { silencieux }
        val debutCatalogue = SystemClock.elapsedRealtime()
        app.catalogue.chargerCache()
        chrono?.noter("catalogue (cache)", SystemClock.elapsedRealtime() - debutCatalogue)
        val catalogue = app.catalogue.catalogue
        val recherche = demande.requestMetadata.searchQuery
        // The id is found in this order: a library station id; the last station for "reprendre"; a
        // random pick among favourites for "chance", or for an empty id with a blank search; then
        // the first available result of a 20-result search. Otherwise it is "". For example, an
        // empty id with the search "jazz" takes the search branch.
        val id = Bibliotheque.stationDe(demande.mediaId)
            ?: (if (demande.mediaId == "reprendre") app.reglages.derniere.value?.id else null)
            ?: (
                if (demande.mediaId == "chance" || (demande.mediaId.isEmpty() && recherche.isNullOrBlank()))
                    Bibliotheque.auHasard(catalogue, app.reglages.favoris.value)?.id
                else null
                )
            ?: recherche?.let { q ->
                Bibliotheque.chercher(catalogue, q, 20, favoris = app.reglages.favoris.value)
                    .firstOrNull { it.disponible }?.id
            }
            ?: ""
        // Hors catalogue, seule la dernière écoute peut encore être reprise.
        val station = catalogue?.station(id)
            ?: Reprise.station(
                app.reglages.derniere.value?.takeIf { it.id == id && catalogue == null },
                null,
            )
            ?: run {
                // Without a station, an IOException is thrown, and the user sees an error only
                // when the call is not silent.
                val e = IOException("station inconnue")
                if (!silencieux) EtatLecture.erreur.value = "Station inconnue du catalogue."
                throw e
            }
        val debutFlux = SystemClock.elapsedRealtime()
        // A null stream means the address could not be obtained, which is also reported as an
        // IOException.
        val flux = app.site.flux(station)
        chrono?.noter("flux (adresse et jeton)", SystemClock.elapsedRealtime() - debutFlux)
        if (flux == null) {
            val e = IOException("flux introuvable")
            if (!silencieux) EtatLecture.erreur.value = "Adresse du flux introuvable (site injoignable ?)."
            throw e
        }
        // A successful resolution clears any earlier error message.
        if (!silencieux) EtatLecture.erreur.value = null
        val url = flux.url
        val metadata = MediaMetadata.Builder()
            .setTitle(station.nom)
            .setStation(station.nom)
            .setArtist(app.catalogue.catalogue?.libelleGroupe(station.groupe))
            .setArtworkUri(station.logo?.let { Uri.parse(it) })
            .setIsPlayable(true)
            .setIsBrowsable(false)
            // 4 : station de radio.
            .setMediaType(4)
            .build()
        // The MIME type is set to HLS only when the URL path ends in .m3u8, so a query string does
        // not hide the suffix. The referer travels in the tag as request headers.
        return MediaItem.Builder()
            .setMediaId(station.id)
            .setUri(url)
            .setMimeType(if ((Uri.parse(url).path ?: "").endsWith(".m3u8")) "application/x-mpegURL" else null)
            .setMediaMetadata(metadata)
            .setTag(EnTetesLecture(flux.referer))
            .build()
    }

    /**
     * Resets the waiting state and forces normal speed. The starting gain depends on whether the
     * player was preloaded, and only a player that was not preloaded gets the fade-in to full
     * volume.
     */
    internal fun passageVersRadio(p: ExoPlayer, precharge: Boolean = false) {
        attenteLecture.reinitialiser()
        p.setPlaybackSpeed(1f)
        p.volume = GainRadio.gainDepart(precharge)
        if (!precharge) {
            fonduEntree.appliquer(p, 1f)
        }
    }

    /**
     * DELAIS is indexed by essai in relancer. The custom session commands are told apart by their
     * action string and carry empty extras.
     */
    companion object {
        /** Délais successifs entre deux tentatives de relance. */
        val DELAIS = longArrayOf(2000L, 5000L, 10000L, 30000L, 60000L)
        val AIMER = SessionCommand("fr.exemple.aceradios.AIMER", Bundle.EMPTY)
        val ECOUTER_EPISODE = SessionCommand("fr.exemple.aceradios.ECOUTER_EPISODE", Bundle.EMPTY)
        val AVANCER_30 = SessionCommand("fr.exemple.aceradios.AVANCER_30", Bundle.EMPTY)
        val PASSER_PUB = SessionCommand("fr.exemple.aceradios.PASSER_PUB", Bundle.EMPTY)
        val SIGNALER_PUB = SessionCommand("fr.exemple.aceradios.SIGNALER_PUB", Bundle.EMPTY)
        val REECOUTER_PUB = SessionCommand("fr.exemple.aceradios.REECOUTER_PUB", Bundle.EMPTY)
        val PAS_UNE_PUB = SessionCommand("fr.exemple.aceradios.PAS_UNE_PUB", Bundle.EMPTY)
        val SUIVANTE = SessionCommand("fr.exemple.aceradios.SUIVANTE", Bundle.EMPTY)
        val PLUS_TARD = SessionCommand("fr.exemple.aceradios.PLUS_TARD", Bundle.EMPTY)
        val REVEIL = SessionCommand("fr.exemple.aceradios.REVEIL", Bundle.EMPTY)
        val ECOUTER_FAVORIS = SessionCommand("fr.exemple.aceradios.ECOUTER_FAVORIS", Bundle.EMPTY)
        val MINUTERIE_PLUS = SessionCommand("fr.exemple.aceradios.MINUTERIE_PLUS", Bundle.EMPTY)
        val MINUTERIE_ANNULER = SessionCommand("fr.exemple.aceradios.MINUTERIE_ANNULER", Bundle.EMPTY)
    }
}
