/*
 * Wraps a media3 MediaController connected to LectureService's session and turns UI orders into
 * player calls or custom session commands. connecter starts the asynchronous connection; until a
 * controller is adopted, agir queues each order in enAttente and replays them in order on the main
 * thread. A Player.Listener republishes the player state into etat on every event batch, so the UI
 * reads a StateFlow rather than the controller. liberer drops the controller but keeps queued
 * orders for the next connection.
 */
package fr.talraria.aceradios.ui

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import fr.talraria.aceradios.coeur.DemandeEcoute
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.emissions.AnnulationPassage
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.SautsLecture
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.LectureEmission
import fr.talraria.aceradios.lecture.LectureService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.guava.await

/**
 * La télécommande du lecteur : un MediaController relié à la session de [LectureService].
 * Chaque ordre de l'interface devient une commande de la session (média par identifiant de
 * station ou d'émission, commande personnalisée) ; l'état du lecteur est republié dans [etat].
 * Les ordres donnés avant la connexion attendent qu'elle aboutisse.
 */
class Telecommande(private val contexte: Context) {
    /**
     * Holds the last snapshot built by publier; it stays at a default EtatTelecommande until the
     * first connection publishes.
     */
    private val etatLecteur = MutableStateFlow(EtatTelecommande())

    /** L'état du lecteur, tel que la session le publie. */
    internal val etat: StateFlow<EtatTelecommande> = etatLecteur

    /**
     * Non-null from the first connecter until liberer; it serves both as the in-progress marker
     * and as the handle released later.
     */
    private var futur: ListenableFuture<MediaController>? = null
    private var controleur: MediaController? = null
    /**
     * Orders given before a controller exists, run in arrival order once one is adopted.
     */
    private val enAttente = mutableListOf<(MediaController) -> Unit>()

    private val ecouteur = object : Player.Listener {
        // Every batch of player events rebuilds the whole snapshot instead of patching single
        // fields.
        override fun onEvents(player: Player, events: Player.Events) = publier(player)
    }

    /** Épisode du média courant, lu dans les extras posés par le service. */
    data class InfosEpisode(val emission: String, val episode: String, val chapitres: String?, val url: String?)

    /** Relie la télécommande à la session du service (au premier plan de l'activité). */
    fun connecter() {
        /**
         * A second call while a connection is pending or held does nothing.
         */
        if (futur != null) return
        val token = SessionToken(contexte, ComponentName(contexte, LectureService::class.java))
        val f = MediaController.Builder(contexte, token).buildAsync()
        futur = f
        f.addListener(
            {
                // Une connexion refusée laisse les ordres en attente jusqu'à la suivante.
                val c = runCatching { f.get() }.getOrNull() ?: return@addListener
                // If liberer or a newer connection replaced the future meanwhile, this controller
                // is released instead of adopted.
                if (futur !== f) return@addListener c.release()
                controleur = c
                c.addListener(ecouteur)
                publier(c)
                // Publishes the state first, then drains a copy of the queue after clearing it, so
                // the list is not modified while it is walked.
                enAttente.toList().also { enAttente.clear() }.forEach { it(c) }
            },
            ContextCompat.getMainExecutor(contexte),
        )
    }

    /** Relâche la connexion ; la lecture continue dans le service. */
    fun liberer() {
        // Queued orders are not cleared here, so they run after the next connecter.
        controleur?.removeListener(ecouteur)
        futur?.let { MediaController.releaseFuture(it) }
        futur = null
        controleur = null
    }

    private fun agir(ordre: (MediaController) -> Unit) {
        // let returns Unit, which is never null, so the order is queued only when there is no
        // controller.
        controleur?.let(ordre) ?: enAttente.add(ordre)
    }

    private fun commande(c: SessionCommand, args: Bundle = Bundle.EMPTY) = agir { it.sendCustomCommand(c, args) }

    private fun publier(p: Player) {
        val item = p.currentMediaItem
        val md = p.mediaMetadata
        // attente is true only while playing is wanted and the player is buffering, so a pause
        // during buffering reads as not waiting; the title falls back to the station metadata when
        // there is none.
        etatLecteur.value = EtatTelecommande(
            stationId = item?.mediaId,
            joue = p.playWhenReady,
            attente = p.playWhenReady && p.playbackState == Player.STATE_BUFFERING,
            titre = (md.title ?: md.station)?.toString(),
            sousTitre = md.artist?.toString(),
            image = md.artworkUri?.toString(),
        )
    }

    /** Pose [item] et le joue ; s'il est déjà posé et jouable, et que [reprendre], il reprend sans être rechargé. */
    private fun poser(item: MediaItem, positionMs: Long = C.TIME_UNSET, reprendre: Boolean = true) = agir {
        // DemandeEcoute decides from the current and requested media ids and whether the player is
        // idle; only its REPRENDRE answer avoids reloading.
        val action = DemandeEcoute.action(true, it.currentMediaItem?.mediaId, item.mediaId, it.playbackState != Player.STATE_IDLE)
        if (reprendre && action == DemandeEcoute.Action.REPRENDRE) return@agir it.play()
        // C.TIME_UNSET means no start position was requested, so the player uses its default one.
        if (positionMs == C.TIME_UNSET) it.setMediaItem(item) else it.setMediaItem(item, positionMs)
        it.prepare()
        it.play()
    }

    /** Écoute la station : le service résout son flux à partir de son identifiant. */
    fun ecouter(station: Station) = poser(
        MediaItem.Builder()
            .setMediaId(station.id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(station.nom)
                    .setArtworkUri(station.logo?.let(Uri::parse))
                    .build(),
            )
            .build(),
    )

    /** Même chose qu'[ecouter], pour les listes qui ouvrent ensuite le lecteur. */
    fun jouer(station: Station) = ecouter(station)

    /** Lecture / pause de la station si c'est elle qui est posée ; sinon, l'écoute. */
    fun basculer(station: Station) {
        // Compares against the last published snapshot, not the controller itself.
        if (etat.value.stationId == station.id) basculerLecture() else ecouter(station)
    }

    /** Lecture / pause du média courant. */
    fun basculerLecture() = agir {
        if (it.playWhenReady) {
            it.pause()
        } else {
            // An idle player, as left by stop or an error, must be prepared again before play can
            // start it.
            if (it.playbackState == Player.STATE_IDLE) it.prepare()
            it.play()
        }
    }

    /**
     * Arrête la lecture et retire le média. stop() de media3 garde playWhenReady : la pause d'abord
     * fait passer le service par son arrêt (relance du flux en attente annulée, reconnaissance arrêtée).
     */
    fun arreter() = agir {
        it.pause()
        it.stop()
        it.clearMediaItems()
    }

    /**
     * These custom commands carry an empty Bundle; what they do is up to the service.
     */
    fun suivant() = commande(LectureService.SUIVANTE)

    fun ecouterFavoris() = commande(LectureService.ECOUTER_FAVORIS)

    fun plusTard() = commande(LectureService.PLUS_TARD)

    fun reecouterPub() = commande(LectureService.REECOUTER_PUB)

    fun pasUnePubCondensee() = commande(LectureService.PAS_UNE_PUB)

    /** Saute la plage [pub] : la lecture reprend à sa fin. */
    fun passerPub(pub: PlagePub) = agir { it.seekTo(pub.finMs) }

    /** Fait écouter la plage [pub] depuis son début. */
    fun ecouterPub(pub: PlagePub) = agir {
        // Seeks before starting play so the ad is heard from its first millisecond even if
        // playback was paused.
        it.seekTo(pub.debutMs)
        it.play()
    }

    /** Signale la pub qui vient de passer ; renvoie le message du service. */
    suspend fun signalerPub(): String {
        // Unlike the other orders this one is not queued: without a controller it answers at once.
        val c = controleur ?: return "Aucun épisode en cours."
        // Suspends until the service replies; a reply without a message extra gives an empty
        // string.
        return c.sendCustomCommand(LectureService.SIGNALER_PUB, Bundle.EMPTY).await()
            .extras.getString("message").orEmpty()
    }

    /** Épisode demandé au service, qui le prépare (et le télécharge si besoin). */
    fun ecouterEpisode(e: Emission, episode: String?, depuisDebut: Boolean, immediat: Boolean = false) =
        commande(
            LectureService.ECOUTER_EPISODE,
            Bundle().apply {
                putString(LectureEmission.EXTRA_EMISSION, e.id)
                // A null episode is stored as a null string, leaving the choice of episode to the
                // service.
                putString(LectureEmission.EXTRA_EPISODE_VOULU, episode)
                putBoolean(LectureEmission.EXTRA_DEPUIS_DEBUT, depuisDebut)
                putBoolean(LectureEmission.EXTRA_IMMEDIAT, immediat)
            },
        )

    /** L'émission : le service choisit l'épisode. */
    fun ecouterEmission(e: Emission, immediat: Boolean = false) = ecouterEpisode(e, null, false, immediat)

    /** L'émission posée comme média ; sans épisode, le service joue sa radio. */
    fun lireEmission(e: Emission) = poserEmission(e.id, null, false)

    /** L'épisode, depuis son début. */
    fun rejouer(e: Emission, episode: Episode?) = poserEmission(e.id, episode?.id, true)

    /** L'épisode, à partir de [positionMs]. */
    fun ecouterEpisodeA(e: Emission, episode: String, positionMs: Long) =
        poserEmission(e.id, episode, true, positionMs)

    /**
     * The episode choice travels in the request metadata extras, while the media id only names the
     * emission. reprendre is !depuisDebut, so a start-from-beginning request always reloads even
     * when the same emission is posed, and ecouterEpisodeA's position is applied on that reload.
     */
    private fun poserEmission(emission: String, episode: String?, depuisDebut: Boolean, positionMs: Long = C.TIME_UNSET) =
        poser(
            MediaItem.Builder()
                .setMediaId(MediaIdEmission.pour(emission))
                .setRequestMetadata(
                    MediaItem.RequestMetadata.Builder()
                        .setExtras(
                            Bundle().apply {
                                putString(LectureEmission.EXTRA_EPISODE_VOULU, episode)
                                putBoolean(LectureEmission.EXTRA_DEPUIS_DEBUT, depuisDebut)
                            },
                        )
                        .build(),
                )
                .build(),
            positionMs,
            reprendre = !depuisDebut,
        )

    /** Annule un passage d'épisode : le service remet l'écoute d'avant. */
    fun annulerPassage(passage: AnnulationPassage) {
        // Goes through the shared EtatLecture flow rather than the controller, so it needs no
        // connection; tryEmit does not suspend.
        EtatLecture.annulerPassage.tryEmit(passage)
    }

    fun allerA(ms: Long) = agir { it.seekTo(ms) }

    /** Saut de [ms] (négatif : en arrière), borné à l'épisode. */
    fun avancer(ms: Long) = agir {
        // An unknown duration is negative and is clamped to 0 before SautsLecture.cible computes
        // the target.
        it.seekTo(SautsLecture.cible(it.currentPosition, ms, it.duration.coerceAtLeast(0L)))
    }

    /** Position et durée du média courant (durée annoncée si le lecteur l'ignore), en ms. */
    fun position(): Pair<Long, Long>? {
        val c = controleur ?: return null
        val item = c.currentMediaItem ?: return null
        // Example: a media with unknown duration falls back to EXTRA_DUREE_MS; Bundle.getLong
        // yields 0 for a missing key, so the final 0L applies only when there are no extras at
        // all.
        val duree = c.duration.takeIf { it > 0 }
            ?: item.mediaMetadata.extras?.getLong(LectureEmission.EXTRA_DUREE_MS)
            ?: 0L
        return c.currentPosition to duree
    }

    /** L'épisode en cours, ou null si le média courant n'en est pas un. */
    fun infosEpisode(): InfosEpisode? {
        val extras = controleur?.currentMediaItem?.mediaMetadata?.extras ?: return null
        // Both emission and episode ids are required, and either one missing makes the whole
        // result null, while chapitres and url stay optional.
        return InfosEpisode(
            emission = extras.getString(LectureEmission.EXTRA_EMISSION) ?: return null,
            episode = extras.getString(LectureEmission.EXTRA_EPISODE) ?: return null,
            chapitres = extras.getString(LectureEmission.EXTRA_CHAPITRES),
            url = extras.getString(LectureEmission.EXTRA_URL),
        )
    }
}
