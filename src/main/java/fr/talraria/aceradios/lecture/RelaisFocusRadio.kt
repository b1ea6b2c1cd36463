package fr.talraria.aceradios.lecture

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Player
import fr.talraria.contrat.mymusic1.ActionRelais
import fr.talraria.contrat.mymusic1.Fondu
import fr.talraria.contrat.mymusic1.MachineRelais

/**
 * Câblage du [MachineRelais] sur le lecteur d'un `LectureService` : demande et
 * abandon du focus audio, fondus entrant et sortant servis par un seul pas
 * périodique, baisse du volume quand un concurrent parle bref.
 *
 * La politique vit dans `MachineRelais` ; cette classe ne fait qu'appliquer
 * chaque action côté Android.
 */
internal class RelaisFocusRadio(
    private val svc: LectureService,
    /**
     * Vrai si la lecture est en coupure : une perte de focus rend alors le
     * poste muet au lieu de le mettre en pause.
     */
    private val enCoupure: () -> Boolean,
) {
    private val audio = svc.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val relais = MachineRelais()
    private val fil = Handler(Looper.getMainLooper())

    /** Le lecteur suivi par ce relais. */
    private var lecteur: Player? = null
    private var demande: AudioFocusRequest? = null
    private var fondu: Fondu? = null

    /** Vrai si la perte de focus laisse le lecteur jouer sans le mettre en pause. */
    private var muetSansPause = false

    /** Vrai pendant nos propres pause() émises par la machine de focus. */
    private var pauseParRelais = false

    /** Vrai si le volume a été baissé pour un concurrent bref. */
    private var baisse = false

    private val attributs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()

    private val ecouteurLecteur = object : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (playWhenReady) appliquer(relais.prendreLaMain())
            else if (!pauseParRelais) {
                muetSansPause = false          // la lecture n'est plus muée
                appliquer(relais.arreter())
                gain(1f)
            }
        }

        /** Une lecture restée muette sans pause reprend la main une fois prête. */
        override fun onPlaybackStateChanged(etat: Int) {
            val p = lecteur ?: return
            // The flag is cleared before taking over, so a later READY state does not trigger it
            // again.
            if (etat == Player.STATE_READY && p.playWhenReady && muetSansPause) {
                muetSansPause = false
                appliquer(relais.prendreLaMain())
            }
        }
    }

    private val ecouteFocus = AudioManager.OnAudioFocusChangeListener { c ->
        when (c) {
            // Concurrent qui parle bref : on baisse le volume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                baisse = true; gain(GAIN_BAISSE)
            }
            // Perte du focus : muet sans pause si la lecture est en coupure,
            // puis la machine décide de la suite.
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
                { muetSansPause = enCoupure(); appliquer(relais.focusPerdu()) }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Ducking is undone before the machine reacts to regaining focus.
                if (baisse) { baisse = false; gain(1f) }
                appliquer(relais.focusRegagne())
            }
        }
    }

    /**
     * One step runs every PAS_MS (50 ms) until the fade ends, so a 1000 ms fade takes about 20
     * steps. Only a finished fade-out is reported to the machine.
     */
    private val pas = object : Runnable {
        override fun run() {
            val f = fondu ?: return
            val a = SystemClock.elapsedRealtime()
            gain(f.volume(a))
            if (!f.termine(a)) { fil.postDelayed(this, PAS_MS); return }
            // Cleared before notifying, so a fade started by the resulting action is not erased.
            fondu = null
            if (!f.montant) appliquer(relais.fonduSortantTermine())
        }
    }

    fun suivre(nouveau: Player, ancien: Player? = null) {
        ancien?.removeListener(ecouteurLecteur)
        lecteur = nouveau
        nouveau.addListener(ecouteurLecteur)
    }

    /** Fin de service : arrête le fondu, se détache du lecteur et arrête le relais. */
    fun liberer() {
        // Pending steps are removed first, so none runs after release.
        fil.removeCallbacks(pas)
        lecteur?.removeListener(ecouteurLecteur)
        appliquer(relais.arreter())
        gain(1f)
    }

    private fun appliquer(a: ActionRelais) {
        when (a) {
            ActionRelais.Rien -> Unit
            ActionRelais.DemanderFocus -> demanderFocus()
            is ActionRelais.FonduEntrant -> {
                gain(0f); lecteur?.play()
                lancer(Fondu(a.dureeMs, true, SystemClock.elapsedRealtime()))
            }
            is ActionRelais.FonduSortant ->
                lancer(Fondu(a.dureeMs, false, SystemClock.elapsedRealtime()))
            ActionRelais.Pause -> if (!muetSansPause) {
                pauseParRelais = true
                lecteur?.pause()
                pauseParRelais = false
                gain(1f)           // rendre un volume plein au son suivant
            }
            ActionRelais.AbandonnerFocus -> {
                demande?.let { audio.abandonAudioFocusRequest(it) }
                demande = null
            }
        }
    }

    private fun lancer(f: Fondu) {
        fondu = f
        // Any pending step is dropped before posting, so only one step chain runs and a new fade
        // replaces the current one.
        fil.removeCallbacks(pas)
        fil.post(pas)
    }

    private fun demanderFocus() {
        val d = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attributs)
            .setOnAudioFocusChangeListener(ecouteFocus, fil)
            .build()
        // Stored before the request so AbandonnerFocus can release it. It is cleared again if
        // focus is refused.
        demande = d
        if (audio.requestAudioFocus(d) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            appliquer(relais.focusAccorde())
        } else {
            demande = null
            relais.focusRefuse()
            // The pause is flagged as the relay's own, so the player listener does not also stop
            // the machine.
            pauseParRelais = true
            lecteur?.pause()
            pauseParRelais = false
        }
    }

    private fun gain(g: Float) { lecteur?.volume = g }

    private companion object {
        /**
         * Ducked level, 20 % of full gain.
         */
        const val GAIN_BAISSE = 0.2f
        const val PAS_MS = 50L
    }
}
