package fr.talraria.aceradios.lecture

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import fr.talraria.aceradios.coeur.GainRadio
import fr.talraria.aceradios.coeur.PromotionPrecharge
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Construction des lecteurs (normal / pré-chargement) et bascule en fondu. */
internal class LecteursAudio(private val svc: LectureService) {
    private val attributs = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    private var ancienEnFondu: ExoPlayer? = null
    private var fonduPromotion: Job? = null

    fun nouveauLecteur(precharge: Boolean, capture: () -> Boolean = { true }, compteur: TransferListener? = null): ExoPlayer {
        // Capture PCM toujours montée ; son activité suit le drapeau `capture`.
        val rendus = ExoPlayer.Builder(svc, CapturePcm.Rendus(svc, capture))
        val selector = DefaultTrackSelector(svc).apply {
            parameters = buildUponParameters()
                .setAudioOffloadPreferences(
                    TrackSelectionParameters.AudioOffloadPreferences.Builder()
                        .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                        .build()
                ).build()
        }
        val builder = rendus.setTrackSelector(selector)
        if (!precharge) {
            builder.setMediaSourceFactory(SourcesParStation(svc))
                .setAudioAttributes(attributs, false)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
        } else {
            builder.setMediaSourceFactory(SourcesParStation(svc, SourcesParStation.CLIENT_PRECHARGE, capture, compteur))
                .setAudioAttributes(attributs, false)
                .setPriority(-3000)
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setBufferDurationsMs(30_000, 30_000, 500, 1_000)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build()
                )
        }
        return builder.build()
    }

    fun enveloppe(p: ExoPlayer): Player = p

    fun basculerVers(nouveau: ExoPlayer, finAccroche: Long? = null) {
        val ancien = svc.player
        // Detach first so the fading player's events no longer reach the shared listener.
        ancien.removeListener(svc.ecouteur)
        nouveau.setAudioAttributes(attributs, false)
        nouveau.setHandleAudioBecomingNoisy(true)
        svc.relaisFocus.suivre(nouveau, ancien)
        nouveau.setWakeMode(C.WAKE_MODE_NETWORK)
        nouveau.setPriority(-1000)
        svc.player = nouveau
        nouveau.addListener(svc.ecouteur)
        svc.session?.setPlayer(enveloppe(nouveau))
        svc.passageVersRadio(nouveau, true)
        // The listener was attached after the transition, so the item change and READY state are
        // replayed by hand.
        svc.ecouteur.onMediaItemTransition(nouveau.currentMediaItem, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
        svc.ecouteur.onPlaybackStateChanged(Player.STATE_READY)
        svc.suivant.maj()
        svc.machine.accrocheJusqua(svc.maintenantMs(), finAccroche)
        svc.appliquerAttente()
        nouveau.play()

        // S'il est déjà prêt, le promu joue ; sinon la promotion attend d'entendre un vrai son.
        val pret = nouveau.playbackState == Player.STATE_READY
        // `debutSuivante` is 0 when no measurement is pending. Resetting it ensures the delay is
        // logged only once.
        if (pret && svc.debutSuivante > 0L) {
            val dt = android.os.SystemClock.elapsedRealtime() - svc.debutSuivante
            JournalPrechargement.noter("son du direct en $dt ms")
            svc.debutSuivante = 0L
        }

        // A player still fading from an earlier switch is released before being replaced here.
        // Otherwise it would keep playing with no remaining reference.
        ancienEnFondu?.apply { stop(); release() }
        ancienEnFondu = ancien
        fonduPromotion?.cancel()
        fonduPromotion = svc.scope.launch {
            if (!pret) {
                // L'ancienne station tourne encore : on attend le premier vrai son du suivant,
                // avec un filet de sécurité (PromotionPrecharge) contre un flux qui ne démarre pas.
                // Si une autre bascule a remplacé le lecteur, on cesse d'attendre.
                val depart = android.os.SystemClock.elapsedRealtime()
                var etape: PromotionPrecharge.Etape
                while (true) {
                    val ecoule = android.os.SystemClock.elapsedRealtime() - depart
                    etape = PromotionPrecharge.etape(nouveau.playbackState == Player.STATE_READY, ecoule)
                    // Waiting also stops as soon as another switch has replaced `nouveau`. `etape`
                    // then keeps the last value it was given.
                    if (etape != PromotionPrecharge.Etape.ATTENDRE || svc.player !== nouveau) break
                    delay(30)
                }
                if (etape == PromotionPrecharge.Etape.COUPER) {
                    JournalPrechargement.noter("pas de son après 6 s : ancienne station coupée")
                }
                // Le suivant a bien émis : même journalisation que le direct.
                if (svc.debutSuivante > 0L && nouveau.playbackState == Player.STATE_READY) {
                    val dt = android.os.SystemClock.elapsedRealtime() - svc.debutSuivante
                    JournalPrechargement.noter("premier son de la station promue en $dt ms")
                    svc.debutSuivante = 0L
                }
            }
            // A player that was already ready gets a short 300 ms fade. Otherwise the fade lasts 1
            // s. For example, 150 ms into a 300 ms fade gives t = 0.5.
            val dureeMs = if (pret) 300L else 1_000L
            val debut = android.os.SystemClock.elapsedRealtime()
            // The old player fades from its current volume, not from 1. For example, with volDep =
            // 0.8 and gain 0.5, the volume becomes 0.4.
            val volDep = ancien.volume
            // With `!pret`, the body runs at least once even if the new player is not yet READY.
            // The check at 126 then ends the fade at once, so the old station is cut rather than
            // faded.
            while (nouveau.playbackState == Player.STATE_READY || !pret) {
                val t = ((android.os.SystemClock.elapsedRealtime() - debut).toDouble() / dureeMs)
                    .coerceAtMost(1.0)
                val (gAncien, _) = PromotionPrecharge.gains(t)
                ancien.volume = gAncien.toFloat() * volDep
                // On ne remonte le volume du suivant que si la radio n'est pas coupée
                // et qu'il est toujours le lecteur courant.
                if (!svc.attenteLecture.radioMuette && svc.player === nouveau) nouveau.volume = GainRadio.promotion(t)
                if (t >= 1.0 || nouveau.playbackState != Player.STATE_READY) break
                delay(20)
            }
            // Promotion tenue : on relève le suivant au volume plein, sauf si la radio est coupée.
            if (svc.player === nouveau && !svc.attenteLecture.radioMuette) nouveau.volume = 1f
            ancien.stop()
            ancien.release()
            // Clear the field only if it still holds this player. A later switch may already have
            // stored another one there.
            if (ancienEnFondu === ancien) ancienEnFondu = null
        }
    }

    /** Coupe le lecteur « fondant » d'une bascule précédente et annule sa promotion en cours. */
    fun arreterAncienne() {
        fonduPromotion?.cancel()
        ancienEnFondu?.apply { stop(); release() }
        ancienEnFondu = null
    }

    fun jouerItem(item: MediaItem) { svc.player.setMediaItem(item); svc.player.prepare(); svc.player.play() }
}

private const val PRECHARGE_SUIVANT_US = 5_000_000L // 5 s, en microsecondes.
