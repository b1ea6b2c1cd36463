package fr.talraria.aceradios.lecture

import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.BilanFinEpisode
import fr.talraria.aceradios.coeur.emissions.CleEpisode
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EpisodeEcoute
import fr.talraria.aceradios.coeur.emissions.EpisodeReporte
import fr.talraria.aceradios.coeur.emissions.ErreurEpisode
import fr.talraria.aceradios.coeur.emissions.ErreurLecteur
import fr.talraria.aceradios.coeur.emissions.EtatTelechargement
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.FinEpisode
import fr.talraria.aceradios.coeur.emissions.InstantaneEcoute
import fr.talraria.aceradios.coeur.emissions.LibellesPlusTard
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import fr.talraria.aceradios.coeur.emissions.PlanTelechargement
import fr.talraria.aceradios.coeur.emissions.PubsGardees
import fr.talraria.aceradios.coeur.emissions.RelaisEmission
import fr.talraria.aceradios.coeur.emissions.SautsLecture
import fr.talraria.aceradios.coeur.emissions.SignalerProbleme
import fr.talraria.aceradios.coeur.emissions.VerdictCopie
import fr.talraria.aceradios.emissions.CacheEpisodes
import fr.talraria.aceradios.emissions.EpisodeAJouer
import fr.talraria.aceradios.emissions.PreparationEmission
import fr.talraria.aceradios.emissions.RefusEmission
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lecture des épisodes d'émissions : préparation du média, suivi de
 * la position, enchaînement en fin d'épisode, navigation et
 * préchargement de l'épisode suivant.
 */
class LectureEmission(private val svc: LectureService) {
    internal val blancs = BlancsFinLecture(svc)
    private var demande: Job? = null
    // Radio jouée en attendant un téléchargement : sa pose ne doit pas
    // annuler la demande qui l'a lancée.
    @Volatile private var radioEnAttente: String? = null
    // Génération de la demande en cours : une demande plus ancienne ne
    // pose plus son épisode.
    @Volatile private var generation = 0
    /**
     * Position-saving loop for the current episode.
     */
    private var tic: Job? = null
    /**
     * Delayed preparation of the next episode, cancelled by each new episode and when the next
     * episode is replaced.
     */
    private var prechargement: Job? = null
    // Suite prévue pour l'épisode en cours, préparée par le préchargement.
    @Volatile private var prevu: EpisodeAJouer? = null
    /**
     * Reads position and duration through `positionEtDuree` and calls `relireEtPreparerSuite`.
     */
    private val finEpisode = DeclencheurFinEpisode(
        svc.scope, { positionEtDuree() }, { relireEtPreparerSuite() }
    )
    /**
     * The episode that `positionEtDuree` accepts.
     */
    @Volatile private var episodeArme: String? = null
    /**
     * Set once `relireEtPreparerSuite` has started for an episode, and read by `precharger`.
     */
    @Volatile private var finEpisodeFaite: String? = null

    // Le prochain épisode posé monte en fondu.
    @Volatile var fonduEntrant = false

    /**
     * Résout le média d'une émission : l'épisode à jouer, ou à défaut
     * la radio de l'émission quand elle n'a pas d'épisode.
     */
    @Throws(IOException::class)
    suspend fun resoudre(mediaId: String, demande: Bundle? = null): MediaItem {
        val emission = MediaIdEmission.de(mediaId) ?: throw IOException("pas une \u00e9mission")
        val prep = svc.radios.emissions.preparer(
            emission,
            demande?.getString(EXTRA_EPISODE_VOULU),
            demande != null && demande.getBoolean(EXTRA_DEPUIS_DEBUT),
        )
        // `Pret` returns directly, so `station` only ever comes from a `Refus`.
        val station = when (prep) {
            is PreparationEmission.Pret -> {
                EtatLecture.erreur.value = null
                return item(prep.a)
            }
            is PreparationEmission.Refus ->
                if (prep.raison is RefusEmission.SansEpisode) {
                    prep.emission?.let { svc.relais.demarrer(it) }
                } else null
        }
        if (station == null) {
            // This cast holds because `Pret` has already returned above.
            val raison = (prep as PreparationEmission.Refus).raison
            EtatLecture.erreur.value = raison.message
            throw IOException(raison.message)
        }
        EtatLecture.erreur.value = null
        return station
    }

    /**
     * Construit le média d'un épisode. Les extras portent ce qu'il faut
     * pour reprendre la lecture et savoir quel épisode sauver.
     */
    fun item(jouer: EpisodeAJouer): MediaItem {
        svc.radios.descriptions.retenir(jouer.emission.id, jouer.episode)
        val metadata = MediaMetadata.Builder()
            .setTitle(jouer.episode.titre)
            .setArtist(jouer.emission.nom)
            .setAlbumTitle(jouer.emission.nom)
            .setArtworkUri((jouer.episode.image ?: jouer.emission.image)?.let { Uri.parse(it) })
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .setExtras(
                Bundle().apply {
                    putString(EXTRA_EMISSION, jouer.emission.id)
                    putString(EXTRA_EPISODE, jouer.episode.id)
                    putLong(EXTRA_REPRISE_MS, jouer.positionMs)
                    jouer.episode.chapitres?.let { putString(EXTRA_CHAPITRES, it) }
                    // `dureeS` est en secondes, le reste en millisec
                    putLong(EXTRA_DUREE_MS, (jouer.episode.dureeS ?: 0L) * 1000)
                    // Plages de pub, par paires de début et fin
                    putLongArray(
                        EXTRA_PUBS,
                        jouer.episode.pubs.flatMap { listOf(it.debutMs, it.finMs) }.toLongArray()
                    )
                    putBoolean(EXTRA_SAUT_AUTO, jouer.debutAuto)
                    putString(EXTRA_CLE, CleEpisode.url(jouer.episode))
                    // Date de publication
                    putLong(EXTRA_DATE_S, jouer.episode.date ?: 0L)
                    // On conserve aussi l'adresse d'origine, même quand
                    // l'épisode est lu depuis le cache
                    putString(EXTRA_URL, jouer.episode.url)
                },
            )
            .build()
        return MediaItem.Builder()
            .setMediaId(MediaIdEmission.pour(jouer.emission.id))
            .setUri(svc.radios.emissions.cache?.complet(jouer.episode)?.let(Uri::fromFile) ?: Uri.parse(jouer.episode.url))
            .setMediaMetadata(metadata)
            .build()
    }

    /** Couple d'identifiants porté par un média d'émission, ou null si
     * le média n'en porte pas (flux, autre média). */
    internal fun ids(item: MediaItem?): Pair<String, String>? {
        val extras = item?.mediaMetadata?.extras ?: return null
        val emission = extras.getString(EXTRA_EMISSION) ?: return null
        val episode = extras.getString(EXTRA_EPISODE) ?: return null
        return emission to episode
    }

    /**
     * Un épisode d'émission devient le média courant : on arrête ce qui
     * servait la radio, on remet l'état d'affichage à zéro, on reprend à
     * la position mémorisée puis on lance les suivis de l'épisode.
     */
    fun surTransition(item: MediaItem) {
        // The radio-side trackers and retry state are stopped before the episode's own tracking
        // starts below.
        svc.stationCourante = null
        svc.suivi.arreter()
        svc.emissions.arreter()
        svc.identification.arreter()
        svc.extraits.arreter()
        svc.precharge.liberer()
        svc.relance?.cancel()
        svc.aJoue = false
        svc.debutCoupure = 0L
        svc.essai = 0
        svc.passageVersRadio(svc.player)
        svc.machine.ecouterMaintenant()
        svc.appliquerAttente()
        EtatLecture.reconnaissance.value = null
        EtatLecture.titre.value = null
        EtatLecture.jaquette.value = null
        EtatLecture.emission.value = null
        finTraitee = null
        EtatLecture.erreurEpisode.value = null
        retirerDesReportes(item)
        // Reprise à la position mémorisée de l'épisode, s'il est entamé
        item.mediaMetadata.extras?.getLong(EXTRA_REPRISE_MS)?.takeIf { it > 0 }
            ?.let { svc.player.seekTo(it) }
        svc.pubsEpisode.demarrer(item)
        if (fonduEntrant) {
            fonduEntrant = false
            svc.scope.launch { fondu() }
        }
        demarrerSuivi()
        suivreVitesse(item)
        precharger(item)
        armerFinEpisode(item)
        blancs.guetter()
        svc.majBoutons()
    }

    /** Consigne le code d'erreur du lecteur pour l'épisode en cours, en
     * vue d'un signalement. */
    fun noterErreur(nom: String, entier: Int) {
        val item = svc.player.currentMediaItem ?: return
        val (emission, episode) = ids(item) ?: return
        val code = ErreurLecteur.code(nom, entier) ?: return
        val source = SignalerProbleme.identifiant(
            episode, item.mediaMetadata.extras?.getString(EXTRA_URL)
        )
        EtatLecture.erreurEpisode.value = ErreurEpisode(emission, source ?: return, code)
    }

    private fun retirerDesReportes(item: MediaItem) {
        val (emission, episode) = ids(item) ?: return
        svc.radios.emissions.plusTard?.commence(emission, episode, item.mediaMetadata.extras?.getString(EXTRA_CLE))
    }

    // Fondu à l'entrée : le volume monte jusqu'à sa valeur courante en
    // PAS_FONDU étapes.
    private suspend fun fondu() {
        val player = svc.player
        val cible = player.volume
        // `joue` runs from 0 to `PAS_FONDU` inclusive, so the volume starts at 0 and ends exactly
        // at `cible`. With `cible` 0.8 the steps are 0, 0.08, … 0.8, about 1.1 s in total with 11
        // delays of 100 ms.
        repeat(PAS_FONDU + 1) { joue ->
            player.volume = cible * joue / PAS_FONDU
            delay(100)
        }
    }

    /**
     * Enregistre la position de lecture périodiquement, tant que le
     * média courant est un épisode d'émission.
     */
    private fun demarrerSuivi() {
        tic?.cancel()
        tic = svc.scope.launch {
            while (true) {
                delay(PAS_MS)
                // The loop ends on its own once the current item is no longer an episode.
                if (ids(svc.player.currentMediaItem) == null) return@launch
                if (svc.player.isPlaying) sauverPosition()
            }
        }
    }

    /** Consigne la position courante de l'épisode et son historique. */
    fun sauverPosition() {
        val player = svc.player
        val (emission, episode) = ids(player.currentMediaItem) ?: return
        svc.radios.emissions.noterPosition(
            emission, episode, player.currentPosition,
            player.duration.takeIf { it > 0 },
            player.currentMediaItem?.mediaMetadata
                ?.extras?.getString(EXTRA_CLE),
        )
        noterHistorique(player.currentMediaItem, player.currentPosition, false)
    }

    private fun noterHistorique(item: MediaItem?, positionMs: Long, fini: Boolean) {
        if (item == null) return
        val ids = ids(item) ?: return
        // Unfinished listens shorter than 5 s are not recorded in the history.
        if (!fini && positionMs < 5_000) return
        val metadata = item.mediaMetadata
        svc.radios.historiqueEpisodes.noter(
            EpisodeEcoute(
                ids.first,
                ids.second,
                metadata.title?.toString().orEmpty(),
                metadata.artist?.toString().orEmpty(),
                metadata.artworkUri?.toString(),
                System.currentTimeMillis() / 1000,
                positionMs.coerceAtLeast(0),
                metadata.extras?.getLong(EXTRA_DUREE_MS) ?: 0L,
                fini,
            )
        )
    }

    /**
     * Un item quitte la liste du lecteur
     * ([Player.DISCONTINUITY_REASON_REMOVE]) : la position et
     * l'historique de l'épisode retiré sont enregistrés.
     */
    fun surDiscontinuite(ancienne: Player.PositionInfo, raison: Int) {
        // Only removals from the playlist save a position here. Other discontinuities are ignored.
        if (raison != Player.DISCONTINUITY_REASON_REMOVE) return
        val (emission, episode) = ids(ancienne.mediaItem) ?: return
        svc.radios.emissions.noterPosition(
            emission, episode, ancienne.positionMs,
            null,
            ancienne.mediaItem?.mediaMetadata
                ?.extras?.getString(EXTRA_CLE),
        )
        svc.radios.synchroPodcasts.arreter()
        noterHistorique(ancienne.mediaItem, ancienne.positionMs, false)
    }

    /**
     * 0 means no end is currently being timed.
     */
    @Volatile private var finA = 0L
    private val etapes = ArrayList<String>()
    // Étape de l'enchaînement, chronométrée depuis la fin d'épisode.
    fun etape(nom: String) {
        // This does nothing unless an end is being timed, which means `finA` is greater than 0.
        val depart = finA.takeIf { it > 0 } ?: return
        etapes += "$nom +${SystemClock.elapsedRealtime() - depart}"
    }

    // Premier son après la fin : délai depuis la fin d'épisode, avec les
    // étapes de l'enchaînement. Une fois seulement par fin.
    fun surSon() {
        val depart = finA.takeIf { it > 0 } ?: return
        // Resetting `finA` makes the log line appear only once per end.
        finA = 0
        val ligne = "encha\u00eenement : son du suivant " +
            "${SystemClock.elapsedRealtime() - depart} ms apr\u00e8s la " +
            "fin d'\u00e9pisode (${etapes.joinToString(", ")})"
        etapes.clear()
        JournalPrechargement.noter(ligne)
        Log.i("Enchainement", ligne)
    }

    // Dernier épisode dont la fin a été traitée : une fin ne se traite
    // qu'une fois.
    private var finTraitee: String? = null

    /**
     * L'épisode en cours se termine : on joue la suite décidée par le
     * service des émissions, sinon la radio de l'émission, sinon on
     * arrête le lecteur.
     */
    fun surFin() {
        val current = svc.player.currentMediaItem ?: return
        val (emission, episode) = ids(current) ?: return
        val cle = current.mediaMetadata.extras?.getString(EXTRA_CLE)
        val date = current.mediaMetadata.extras?.getLong(EXTRA_DATE_S)
            ?.takeIf { it > 0 }
        // Guards against handling one end twice. `surTransition` resets `finTraitee` when a new
        // episode becomes current.
        if (finTraitee == episode) return
        finTraitee = episode
        blancs.arreter()
        // The player duration can be negative when unknown, and it is clamped to 0.
        noterHistorique(current, svc.player.duration.coerceAtLeast(0), true)
        // Minuterie « fin d'épisode » : rien ne suit
        if (svc.minuterie.finDEpisode()) {
            prevu = null
            return
        }
        finA = SystemClock.elapsedRealtime()
        etapes.clear()
        etape("fin")
        svc.scope.launch {
            val suivant = runCatching {
                // The planned next episode is passed only if it differs from the one ending,
                // otherwise null. Failures give null and fall back to the station.
                svc.radios.emissions.finDEpisode(emission, episode, prevu?.takeIf { it.episode.id != episode }, cle, date)
            }.getOrNull()
            prevu = null
            etape("suite")
            // With nothing to chain to, timing stops and `surSon` logs nothing for this end.
            if (suivant == null) finA = 0
            val player = svc.player
            // La suite décidée ne vaut que pour l'épisode encore en cours.
            if (ids(player.currentMediaItem)?.second != episode) return@launch
            if (suivant != null) {
                // The current generation is read here, so a request issued after this point still
                // wins.
                if (!jouer(suivant, generation)) finA = 0
                return@launch
            }
            val station = svc.radios.emissions.trouver(emission)?.let { svc.relais.demarrer(it) }
            if (station != null) {
                player.setMediaItem(station)
                player.prepare()
                player.play()
            } else {
                player.stop()
                player.clearMediaItems()
            }
        }
    }

    /** Saut en avant dans l'épisode, selon le réglage de l'utilisateur. */
    fun avancer() {
        val player = svc.player
        if (!enCours()) return
        player.seekTo(SautsLecture.cible(
            player.currentPosition,
            (svc.radios.emissions.reglages.sautAvantS.value).toLong() * 1000L,
            player.duration.coerceAtLeast(0),
        ))
    }

    private var vitesseJob: Job? = null

    /** Suit la vitesse réglée pour l'émission du média courant. */
    private fun suivreVitesse(item: MediaItem) {
        vitesseJob?.cancel()
        val (emission, _) = ids(item) ?: return
        vitesseJob = svc.scope.launch {
            svc.radios.suivisEmissions.suivis
                .map { suivis -> suivis.firstOrNull { it.id == emission }?.vitesse }
                .distinctUntilChanged()
                .collect { vitesse ->
                    if (ids(svc.player.currentMediaItem)?.first == emission) {
                        // A show with no speed set plays at 1.0.
                        svc.player.setPlaybackSpeed((vitesse ?: 1.0).toFloat())
                    }
                }
        }
    }

    /** Vitesse de l'émission du média courant, ou null hors épisode. */
    fun vitesseCourante(): Double? {
        val (emission, _) = ids(svc.player.currentMediaItem) ?: return null
        // A show that is not followed defaults to 1.0.
        return svc.radios.suivisEmissions.suivi(emission)?.vitesse ?: 1.0
    }

    /** Passe la pub en cours en sautant à la fin de sa plage. */
    fun passerPub() {
        val pub = EtatLecture.pubEpisode.value ?: return
        svc.player.seekTo(pub.finMs)
    }

    /**
     * L'utilisateur signale une pub qui vient de passer : la plage qui
     * précède la position courante est notée, puis signalée pour une
     * émission du catalogue. Le retour décrit le résultat.
     */
    suspend fun signalerPub(): String {
        val (emission, episode) = ids(svc.player.currentMediaItem)
            ?: return "Aucun épisode en cours."
        val emissions = svc.radios.emissions
        val maintenantS = svc.player.currentPosition / 1000.0
        // The start is `signalementS` seconds back, clamped at 0. For example, at 95.0 s with 30 s
        // it is 65 s, and at 20 s it is 0.
        val debutS = (maintenantS - emissions.reglages.signalementS.value.toDouble()).coerceAtLeast(0.0)
        val plage = svc.pubsEpisode.noterPubUtilisateur(
            (debutS * 1000).toLong(), (maintenantS * 1000).toLong()
        ) ?: return "Aucun épisode en cours."
        val autre = EtatLecture.copieAnalyse.value == VerdictCopie.AUTRE
        // Signalement seulement pour une émission du catalogue.
        val signalement = if (emissions.estDuCatalogue(emission)) {
            emissions.signalerPub(
                emission, episode, debutS, maintenantS,
                EtatLecture.fichierVise.value,
                !autre,
            )
        } else null
        val libelle = "de ${FicheEmission.position((debutS * 1000).toLong())} \u00e0 " +
            FicheEmission.position((maintenantS * 1000).toLong())
        return PubsGardees.message(libelle, plage, signalement, autre)
    }

    /** Cherche en arrière-plan les plages de pub du fichier téléchargé
     * de l'épisode. */
    private fun trouverPubsDuFichier(episode: String) {
        svc.radios.emissions.plagesFichier?.let { plages ->
            svc.scope.launch {
                plages.preparer(episode)
            }
        }
    }

    /** Vrai si le média courant est un épisode d'émission. */
    fun enCours(): Boolean = ids(svc.player.currentMediaItem) != null

    /**
     * Passe à l'émission suivie suivante : l'épisode courant est marqué
     * écouté. Sans épisode à jouer, on se replie sur la radio de
     * l'émission.
     */
    fun emissionSuivante() {
        val item = svc.player.currentMediaItem
        val (emission, episode) = ids(item) ?: return
        val cle = item?.mediaMetadata?.extras?.getString(EXTRA_CLE)
        val date = item?.mediaMetadata?.extras?.getLong(EXTRA_DATE_S)
            ?.takeIf { it > 0 }
        sauverPosition()
        // The snapshot and position are taken before the episode is marked finished, and
        // `proposer` receives them.
        val avant = svc.plusTard.instantane()
        val positionAvant = svc.player.currentPosition
        noterHistorique(item, svc.player.currentPosition, true)
        annuler()
        // The generation is captured after `annuler`, so only a newer request can invalidate this
        // one.
        val gen = generation
        demande = svc.scope.launch {
            val suivant = runCatching {
                svc.radios.emissions.suivante(emission, episode, cle, date)
            }.getOrNull()
            val player = svc.player
            // If the user left the episode while the next one was being looked up, nothing
            // happens.
            if (ids(player.currentMediaItem)?.second != episode) return@launch
            if (suivant != null) {
                EtatLecture.erreur.value = null
                JournalPrechargement.noter(
                    "\u00e9mission : \u23ed de ${emission} vers ${suivant.emission.id}"
                )
                val procede = jouer(suivant, gen) {
                    svc.radios.emissions.plusTard?.commence(
                        suivant.emission.id,
                        suivant.episode.id,
                        CleEpisode.url(suivant.episode),
                    )
                    true
                }
                if (procede) svc.plusTard.proposer(
                    "\u00c9pisode marqu\u00e9 \u00e9cout\u00e9", avant, emission, episode, positionAvant
                )
                return@launch
            }
            val station = svc.radios.emissions.trouver(emission)
                ?.let { svc.relais.demarrer(it) }
            // The proposal is made whether or not a station is found.
            svc.plusTard.proposer(
                "\u00c9pisode marqu\u00e9 \u00e9cout\u00e9", avant, emission, episode, positionAvant
            )
            if (station != null) {
                EtatLecture.erreur.value = null
                player.setMediaItem(station)
                player.prepare()
                player.play()
            } else {
                EtatLecture.erreur.value =
                    "Aucune autre \u00e9mission suivie n'a d'\u00e9pisode \u00e0 \u00e9couter."
            }
        }
    }

    /**
     * Reprend l'épisode reporté courant. L'épisode quitté est reporté à
     * son tour, et l'utilisateur se voit proposer de revenir en arrière.
     */
    fun plusTard() {
        val reporte = svc.plusTard.courant() ?: return
        annuler()
        val gen = generation
        demande = svc.scope.launch {
            val aJouer = withContext(Dispatchers.IO) {
                svc.radios.emissions.preparerReporte(reporte)
            }
            // The result applies only while the reported episode is still the current item.
            if (ids(svc.player.currentMediaItem)?.second != reporte.episode) return@launch
            if (aJouer == null) {
                EtatLecture.reportable.value = false
                return@launch
            }
            var avant: InstantaneEcoute? = null
            var courantEcoute: EpisodeReporte? = null
            // The change is refused if the reported episode is no longer current, its end was
            // already handled, or the player has ended. In that case no position is saved and
            // nothing is reported.
            val procede = jouer(aJouer, gen) {
                // L'épisode a pu être quitté ou terminé entre-temps.
                val changer = ids(svc.player.currentMediaItem)?.second == reporte.episode
                    && finTraitee != reporte.episode
                    && svc.player.playbackState != Player.STATE_ENDED
                if (changer) {
                    sauverPosition()
                    avant = svc.plusTard.instantane()
                    courantEcoute = svc.plusTard.courant()
                    svc.radios.emissions.plusTard?.commence(
                        aJouer.emission.id, aJouer.episode.id, CleEpisode.url(aJouer.episode)
                    )
                    courantEcoute
                        ?.let { svc.radios.emissions.plusTard?.reporter(it) }
                }
                changer
            }
            val ec = courantEcoute
            val av = avant
            // The proposal is made only when the swap happened and both the snapshot and the
            // episode being listened to were captured.
            if (!procede || ec == null || av == null) return@launch
            svc.plusTard.proposer(
                LibellesPlusTard.reporte(ec.titre), av, ec.emission, ec.episode, ec.positionMs
            )
        }
    }

    /** Annule la demande en cours : une demande plus ancienne ne posera
     * plus son épisode. */
    fun annuler() {
        // The generation is bumped before cancelling, so a job that has already passed a
        // suspension point still fails its `gen != generation` check.
        generation++
        demande?.cancel()
        demande = null
        radioEnAttente = null
        EtatLecture.telechargement.value = null
    }

    fun surStation(mediaId: String?) {
        // La radio jouée en attente du téléchargement n'annule pas la
        // demande en cours
        if (demande != null && mediaId != radioEnAttente) annuler()
    }

    /**
     * Prépare et joue un épisode d'une émission ; à défaut d'épisode, la
     * radio de l'émission. La garde de génération empêche une demande
     * remplacée de poser son épisode.
     */
    fun demander(emission: String, voulu: String?, depuisDebut: Boolean, immediat: Boolean = false) {
        annuler()
        val gen = generation
        demande = svc.scope.launch {
            when (val prep = svc.radios.emissions.preparer(emission, voulu, depuisDebut)) {
                is PreparationEmission.Pret -> jouer(prep.a, gen, immediat)
                is PreparationEmission.Refus -> {
                    val station = if (prep.raison is RefusEmission.SansEpisode) {
                        prep.emission?.let { svc.relais.demarrer(it) }
                    } else null
                    if (station != null) {
                        EtatLecture.erreur.value = null
                        svc.player.setMediaItem(station)
                        svc.player.prepare()
                        svc.player.play()
                    } else {
                        EtatLecture.erreur.value = prep.raison.message
                    }
                }
            }
        }
    }

    /**
     * Pose un épisode dans le lecteur, après l'avoir téléchargé si le
     * cache l'exige. Faux si la demande a été remplacée ou si
     * [avantChangement] refuse le changement.
     */
    suspend fun jouer(
        jouer: EpisodeAJouer, gen: Int, immediat: Boolean = false,
        avantChangement: () -> Boolean = { true },
    ): Boolean {
        val cache = svc.radios.emissions.cache
        // Immediate playback also depends on the player being idle, since it receives
        // `!isPlaying`.
        val lectureImmediate = PlanTelechargement.lectureImmediate(immediat, !svc.player.isPlaying)
        val attendre = cache != null && cache.doitAttendre(jouer.episode, lectureImmediate)
        if (attendre) {
            // The `!!` cannot fail here, because `attendre` is only true when `cache` is not null.
            if (!telecharger(jouer, cache!!, gen)) return false
            // Trailing silences are prepared only here, after a waited download.
            blancs.preparer(jouer)
        }
        trouverPubsDuFichier(jouer.episode.id)
        // The generation is checked again after the download, since `annuler` may have run while
        // it was suspended. The pub search above is still started for a request that is no longer
        // current.
        if (gen != generation) return false
        // `avantChangement` runs only after the generation check and just before the item is set,
        // so its own checks see the player state at the moment of the swap.
        if (!avantChangement()) return false
        val player = svc.player
        etape("pose")
        // Le lecteur joue encore : l'item posé entre en fondu
        fonduEntrant = player.isPlaying
        // Once the episode is set, the waiting radio is no longer exempt in `surStation`.
        radioEnAttente = null
        EtatLecture.telechargement.value = null
        player.setMediaItem(item(jouer))
        player.prepare()
        player.play()
        return true
    }

    /**
     * Télécharge l'épisode avec les relances prévues par
     * [PlanTelechargement], jusqu'à abandonner avec un message d'erreur.
     */
    private suspend fun telecharger(
        jouer: EpisodeAJouer, cache: CacheEpisodes, gen: Int,
    ): Boolean {
        // Lecteur à l'arrêt : une radio joue pendant l'attente
        if (!svc.player.isPlaying) demarrerRadioAttente(jouer.emission)
        // The first failure reaches `apresEchec` with 1, and each retry adds one.
        var essais = 1
        while (true) {
            try {
                cache.telecharger(jouer.episode) { recus, total ->
                    if (gen == generation) {
                        EtatLecture.telechargement.value =
                            PlanTelechargement.message(
                                jouer.episode.titre,
                                EtatTelechargement.EnCours(recus, total),
                            )
                    }
                }
                // A finished download still counts as a failure if the request was replaced
                // meanwhile, so the caller never sets a stale episode.
                return gen == generation
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (gen != generation) return false
                val plan = PlanTelechargement.apresEchec(essais)
                JournalPrechargement.noter(
                    "\u00e9mission : t\u00e9l\u00e9chargement de ${jouer.episode.id} en \u00e9chec ($essais) : ${e.message}"
                )
                // When the plan gives no next attempt, the loop ends and falls through to the
                // final error message.
                val attente = plan.prochainEssaiS ?: break
                EtatLecture.telechargement.value =
                    PlanTelechargement.message(jouer.episode.titre, plan)
                delay(attente * 1000L)
                essais++
            }
        }
        EtatLecture.telechargement.value = null
        EtatLecture.erreur.value =
            "Le t\u00e9l\u00e9chargement de \u00ab ${jouer.episode.titre} \u00bb a \u00e9chou\u00e9 : r\u00e9essayez plus tard."
        return false
    }

    /** Joue une radio disponible pendant le téléchargement d'un épisode,
     * choisie par [RelaisEmission.stationAttente]. Sans radio, on ne
     * touche à rien. */
    private suspend fun demarrerRadioAttente(emission: Emission) {
        val radios = svc.radios
        radios.catalogue.chargerCache()
        val catalogue = radios.catalogue.catalogue
        val station = RelaisEmission.stationAttente(
            emission.station,
            radios.reglages.favoris.value.toList(),
            radios.reglages.derniere.value?.id,
        ) { catalogue?.station(it)?.disponible == true } ?: return
        // This is set before the station is resolved and played, so the `surStation` call for this
        // station does not cancel the pending request.
        radioEnAttente = station
        val item = try {
            svc.resoudre(MediaItem.Builder().setMediaId(station).build(), pourAttente = true)
        } catch (exception: IOException) {
            // Radio d'attente sans importance : en cas d'échec on la lâche
            radioEnAttente = null
            return
        }
        svc.player.setMediaItem(item)
        svc.player.prepare()
        svc.player.play()
    }

    /**
     * Après un délai de lecture, prévoit l'épisode suivant et le prépare
     * dans le cache. Annulé au prochain épisode.
     */
    private fun precharger(item: MediaItem) {
        // A new episode cancels the previous preload and forgets its planned next episode.
        prechargement?.cancel()
        val (emission, episode) = ids(item) ?: return
        prevu = null
        prechargement = svc.scope.launch {
            delay(DELAI_PRECHARGEMENT_MS)
            // La fin d'épisode a déjà préparé la suite
            if (finEpisodeFaite == episode) return@launch
            val suivant = runCatching {
                svc.radios.emissions.prevoirSuite(emission, episode)
            }.getOrNull()
            prevu = suivant
            garderSuivant(episode, suivant)
        }
    }

    /**
     * Purge le cache en gardant l'épisode en cours et le suivant, puis
     * prépare le suivant : téléchargement si permis, blancs de fin et
     * plages de pub. Le retour décrit le résultat pour le journal.
     */
    private suspend fun garderSuivant(courant: String, suivant: EpisodeAJouer?): String {
        val cache = svc.radios.emissions.cache ?: return "non"
        val visees = svc.radios.suivisEmissions.suivis.value
            .flatMap { it.ecoutes }.toSet()
        runCatching {
            // The purge keeps the current and next episodes. A purge failure is ignored and
            // preparation continues.
            cache.purger(visees, setOfNotNull(courant, suivant?.episode?.id))
        }
        if (suivant == null) return "aucun suivant"
        // An episode already complete in the cache skips the download and only gets its trailing
        // silences and pub ranges prepared.
        if (cache.complet(suivant.episode) != null) {
            blancs.preparer(suivant)
            trouverPubsDuFichier(suivant.episode.id)
            return "pr\u00eat"
        }
        // When preloading is not allowed, nothing is downloaded ahead and "non" is logged.
        if (!cache.peutPrecharger()) return "non"
        return try {
            cache.telecharger(suivant.episode) { _, _ -> }
            blancs.preparer(suivant)
            trouverPubsDuFichier(suivant.episode.id)
            "pr\u00eat"
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            JournalPrechargement.noter(
                "\u00e9mission : pr\u00e9chargement de ${suivant.episode.id} interrompu : ${e.message}"
            )
            "\u00e9chec"
        }
    }

    /** Arme le déclencheur de fin pour l'épisode du média. */
    private fun armerFinEpisode(item: MediaItem) {
        val (_, episode) = ids(item) ?: return
        episodeArme = episode
        finEpisodeFaite = null
        // Arming clears `finEpisodeFaite`, so the preload for this episode can run again.
        finEpisode.armer()
    }

    private fun positionEtDuree(): Pair<Long, Long>? {
        val player = svc.player
        val item = player.currentMediaItem ?: return null
        // Returns null unless the current item is the episode that was armed, so the trigger
        // cannot fire on a different item.
        if (ids(item)?.second != episodeArme) return null
        // Durée du lecteur, sinon celle annoncée par le flux
        val duree = player.duration.takeIf { it > 0 }
            ?: item.mediaMetadata.extras?.getLong(EXTRA_DUREE_MS)
            ?: 0L
        return player.currentPosition to duree
    }

    /**
     * Approche de la fin d'épisode : relit l'état des émissions, prévoit
     * à nouveau la suite et la prépare, puis journalise le bilan.
     */
    private suspend fun relireEtPreparerSuite() {
        val (emission, episode) = ids(svc.player.currentMediaItem) ?: return
        val emissions = svc.radios.emissions
        // This is set before the slow reread, so a delayed preload that wakes up now sees it and
        // stops.
        finEpisodeFaite = episode
        val suiviAvant = prevu
        val bilan = runCatching { emissions.relireAvantLaFin() }
            .getOrDefault(BilanFinEpisode())
        // Une lecture longue peut avoir quitté l'épisode entre-temps
        if (ids(svc.player.currentMediaItem)?.second != episode) return
        // En cas d'échec, la suite déjà prévue reste valable
        val suivant = runCatching { emissions.prevoirSuite(emission, episode) }
            .getOrElse { suiviAvant }
        val remplace = FinEpisode.remplace(
            suiviAvant?.episode?.id, suivant?.episode?.id
        )
        // When the next episode changed, the pending preload is cancelled so it cannot later
        // overwrite `prevu` with the old choice.
        if (remplace) prechargement?.cancel()
        prevu = suivant
        val blancs = garderSuivant(episode, suivant)
        val ligne = FinEpisode.ligne(
            bilan.copy(suivant = suivant?.episode?.id, remplace = remplace, fichier = blancs)
        )
        JournalPrechargement.noter(ligne)
        Log.i("FinEpisode", ligne)
    }

    /** Lit les chapitres ID3 des pistes de l'épisode en cours et les
     * transmet au repérage des pubs. */
    fun surPistes(pistes: Tracks) {
        if (!enCours()) return
        val chapitres = ChapitresId3.lire(pistes)
        if (chapitres.isNotEmpty()) svc.pubsEpisode.chapitresDuFichier(chapitres)
    }

    companion object {
        /** Identifiant de l'émission source, dans les extras du média. */
        const val EXTRA_EMISSION = "emission"
        /** Identifiant de l'épisode, dans les extras du média. */
        const val EXTRA_EPISODE = "episode"
        // Clé stable de l'épisode.
        const val EXTRA_CLE = "cle_url"
        // Date de publication, en secondes Unix (0 si inconnue).
        const val EXTRA_DATE_S = "date_s"

        /** Épisode précis réclamé par une demande. */
        const val EXTRA_EPISODE_VOULU = "episode_voulu"
        /**
         * Read with `getBoolean`, so a missing key means false.
         */
        const val EXTRA_DEPUIS_DEBUT = "depuis_debut"

        const val EXTRA_IMMEDIAT = "immediat"

        // Position de reprise, en ms (0 si aucune).
        const val EXTRA_REPRISE_MS = "reprise_ms"

        // Chapitres de l'épisode.
        const val EXTRA_CHAPITRES = "chapitres"

        // Durée de l'épisode selon le flux, en ms (0 si inconnue).
        const val EXTRA_DUREE_MS = "duree_ms"

        // Plages de pub, par paires de début et fin en ms.
        const val EXTRA_PUBS = "pubs"

        /**
         * Copied from `debutAuto`.
         */
        const val EXTRA_SAUT_AUTO = "saut_auto"

        // Adresse d'origine de l'épisode.
        const val EXTRA_URL = "url_origine"

        // Délai de lecture avant de préparer l'épisode suivant.
        private const val DELAI_PRECHARGEMENT_MS = 20_000L

        // Nombre d'étapes du fondu d'entrée.
        private const val PAS_FONDU = 10
        // Période d'enregistrement de la position.
        private const val PAS_MS = 10_000L
    }
}
