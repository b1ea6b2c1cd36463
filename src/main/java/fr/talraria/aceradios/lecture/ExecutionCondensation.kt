package fr.talraria.aceradios.lecture

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import fr.talraria.aceradios.coeur.condensation.PlageACondenser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mécanique d'exécution de la condensation : décode et pose d'un coup le son
 * condensé d'une plage, planifie son déclenchement, puis joue le condensé
 * lecteur muet avant de sauter à la fin de la plage.
 *
 * @param svc le lecteur auquel la condensation est rattachée (il fournit le
 *   lecteur ExoPlayer et la portée des coroutines).
 * @param surCondensee appelé une fois un condensé entièrement joué.
 *   Paramètres : plage jouée, instant d'entrée du son (ms), durée réellement
 *   écoulée (ms).
 * @param journal reçoit les traces.
 */
class ExecutionCondensation(
    private val svc: LectureService,
    private val surCondensee: (plage: PlageACondenser, entreeMs: Long, dureeEcouleeMs: Long) -> Unit,
    private val journal: (String) -> Unit,
) {
    /**
     * Son préparé, piste prête.
     *
     * [piste] est créée et ALIMENTÉE dès la préparation : le swap au
     * déclenchement (volume à zéro, lecture, repositionnement) ne transporte
     * donc rien du tout, juste trois appels pilote rapides. Tout le coût PCM
     * (copie dans un tampon natif) est payé pendant la préparation.
     */
    private class Prete(
        val plage: PlageACondenser,
        val son: DecodeurExtraits.Condense,
        val piste: AudioTrack,
    )

    /** Plages prêtes et le son condensé de chacune. */
    private val pretes = HashMap<PlageACondenser, Prete>()

    /** Plages dont la préparation est lancée mais pas terminée. */
    private val enPreparation = HashSet<PlageACondenser>()

    /** Messages en vol par plage ; déclenchement via le lecteur, annulable. */
    private val messages = HashMap<PlageACondenser, PlayerMessage>()

    /** Plages déjà déclenchées : jamais ne redéclenchent. */
    private val agies = HashSet<PlageACondenser>()

    /** Plages armées par le plan en cours (pour détecter un changement). */
    private var armees: List<PlageACondenser> = emptyList()

    /** Coroutine du jeu en cours. */
    private var jeu: Job? = null

    /** Volume lecteur au moment du déclenchement (rendu à la fin du jeu). */
    private var volumeAvant: Float = 1f

    /** Source du flux ; décodée pour préparer les extraits. */
    private var source: String? = null

    /** Une plage déjà déclenchée couvre entièrement [debutMs, finMs]. */
    fun aAgi(debutMs: Long, finMs: Long): Boolean =
        agies.any { it.debutMs <= debutMs && it.finMs >= finMs }

    /** Une plage préparée couvre entièrement [debutMs, finMs]. */
    fun prete(debutMs: Long, finMs: Long): Boolean =
        pretes.keys.any { it.debutMs <= debutMs && it.finMs >= finMs }

    /** Une source est connue pour ce flux. */
    fun sourceConnue(): Boolean = source != null

    /**
     * Aligne la préparation sur le plan courant : oublie les plages qui n'y
     * sont plus, prépare les nouvelles.
     */
    fun armer(plages: List<PlageACondenser>, source: String?) {
        this.source = source
        // Une source inconnue ne prépare rien : si [armees] gardait le plan,
        // ces plages ne seraient jamais relancées ensuite (plan égal ⇒
        // court-circuit). On vide donc les deux côtés.
        val plages = if (source == null) emptyList() else plages
        if (plages == armees) return
        armees = plages
        // Plus au programme : on oublie (piste libérée, message coupé) ; ne
        // déclenchera jamais.
        val candidates = (pretes.keys + enPreparation + messages.keys)
        // Triggered plages are never forgotten here, so they stay in agies and cannot fire again
        // until annuler.
        val aOublier = candidates.filter { it !in plages && it !in agies }
        for (p in aOublier) oublier(p)
        for (p in plages) {
            // source is non-null here, because a null source emptied plages above.
            if (p !in pretes && p !in enPreparation && p !in agies) preparer(p, source!!)
        }
    }

    private fun oublier(p: PlageACondenser) {
        messages.remove(p)?.cancel()
        pretes.remove(p)?.piste?.release()
        enPreparation.remove(p)
    }

    // Quand une plage se prépare : decode, alimente la piste, planifie.
    private fun preparer(p: PlageACondenser, source: String) {
        // This is marked before launching, so a second armer during decoding doesn't start another
        // decode.
        enPreparation.add(p)
        svc.scope.launch {
            val son = withContext(Dispatchers.IO) {
                DecodeurExtraits.preparer(source, p.debutMs, p.finMs)
            }
            // Annulée entre-temps ? on n'expose rien.
            if (p !in enPreparation) return@launch
            enPreparation.remove(p)
            if (son == null) {
                // p is now in neither pretes nor enPreparation, so a later armer with a different
                // plan prepares it again.
                journal("extraits de ${p.debutMs/1000} s à ${p.finMs/1000} s non préparés (format non décodable)")
                return@launch
            }
            // Piste alimentée ici : tout le coût PCM est payé maintenant.
            val piste = piste(son)
            pretes[p] = Prete(p, son, piste)
            journal("extraits prêts pour ${p.debutMs/1000} s → ${p.finMs/1000} s : ${son.dureeMs} ms de son préparés en ${son.tempsPreparationMs} ms")
            planifier(pretes[p]!!)
        }
    }

    // Planifie le déclenchement : message si la plage est devant, immédiat si
    // elle est proche et déjà entamée.
    private fun planifier(p: Prete) {
        val ecart = svc.player.currentPosition - p.plage.debutMs
        // ecart is negative while the plage is still ahead. With position 10000 and debutMs 10500,
        // ecart is -500, so a message is posted. At 10400 (ecart -100) it fires at once. At 13000
        // (ecart 3000, beyond RETARD_MAX_MS) nothing is scheduled, and the plage stays in pretes
        // without ever firing.
        if (ecart < -RETARD_MESSAGE_MS) {
            // The callback runs on the main looper when playback reaches debutMs. The message
            // deletes itself after delivery.
            val message = svc.player.createMessage { _, _ -> declencher(p.plage) }
                .setLooper(android.os.Looper.getMainLooper())
                .setPosition(p.plage.debutMs)
                .setDeleteAfterDelivery(true)
                .send()
            messages[p.plage] = message
        } else if (ecart <= RETARD_MAX_MS) {
            declencher(p.plage)
        }
    }

    private fun piste(condense: DecodeurExtraits.Condense): AudioTrack {
        val piste = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(condense.frequence)
                    .setChannelMask(
                        if (condense.canaux == 1) AudioFormat.CHANNEL_OUT_MONO
                        else {
                            @Suppress("DEPRECATION")
                            AudioFormat.CHANNEL_OUT_STEREO
                        }
                    )
                    .build()
            )
            .setBufferSizeInBytes(condense.pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // L'alimentation se paie ICI (préparation), pas au déclenchement :
        // plus tard, le swap ne transporte rien.
        piste.write(condense.pcm, 0, condense.pcm.size)
        return piste
    }

    /* Déclenche l'extrait préparé d'une plage. */
    fun declencher(plage: PlageACondenser) {
        // The message has been delivered or is obsolete either way. Without a prepared sound there
        // is nothing to play.
        messages.remove(plage)
        val prete = pretes[plage] ?: return
        // Déjà déclenchée, ou un condensé est déjà en cours : on ignore.
        if (plage in agies || jeu?.isActive == true) return
        agies.add(plage)
        jeu = svc.scope.launch { jouer(prete) }
    }

    /**
     * Joue un condensé : lecteur muet et piste lancée, saut dans le flux à la
     * fin de la plage un peu avant la fin du condensé, puis volume rendu.
     * [surCondensee] n'est appelé que si le jeu est allé jusqu'au bout.
     */
    private suspend fun jouer(p: Prete) {
        val joueur = svc.player
        // The volume is captured before muting, so both the fade and the cancel path restore this
        // value.
        volumeAvant = joueur.volume
        val debut = SystemClock.elapsedRealtime()
        // Vrai seulement une fois le condensé joué jusqu'au bout. Si la coroutine
        // est annulée en plein jeu, le finally doit RENDRE le volume (sinon le
        // lecteur reste muet), sans fondu.
        var fin = false
        try {
            // The player is muted before the piste starts, so the two sounds never overlap.
            joueur.volume = 0f
            p.piste.play()
            val dureeMs = p.son.dureeMs
            // Le saut précède la fin du condensé de [AVANCE_SAUT_MS].
            delay(maxOf(0L, dureeMs - AVANCE_SAUT_MS))
            joueur.seekTo(p.plage.finMs)
            // This waits for the rest of dureeMs measured from debut, so the seek's own cost
            // doesn't stretch the total. With dureeMs 3000 the first delay is 2750 and this one is
            // about 250.
            delay(maxOf(0L, dureeMs - (SystemClock.elapsedRealtime() - debut)))
            fin = true
        } finally {
            withContext(NonCancellable) {
                // The piste may already be released by annuler; the volume is restored anyway.
                runCatching { p.piste.stop() }
                p.piste.release()
                // prete() stops reporting this plage, while agies still blocks it.
                pretes.remove(p.plage)
                if (fin) {
                    rendreLeSon(joueur)
                } else {
                    // Annulé en plein jeu : rendu du volume seul.
                    joueur.volume = volumeAvant
                }
            }
        }
        // This sits outside finally, so a cancellation thrown from the try skips it. The elapsed
        // time includes the wait in rendreLeSon and the fade.
        surCondensee(p.plage, p.son.entreeMs, SystemClock.elapsedRealtime() - debut)
    }

    /**
     * Rend le volume en fondu au [volumeAvant], une fois la lecture lancée.
     * Attend que le lecteur soit en lecture ; timeout court pour ne jamais
     * bloquer si la reprise ne démarre pas (on remet quand même le volume).
     * Appelé dans un bloc non-annulable, le fondu s'exécute donc toujours.
     */
    private suspend fun rendreLeSon(joueur: ExoPlayer) {
        var essais = 0
        // This polls for at most 40 × 10 ms, about 400 ms, then fades in anyway.
        while (joueur.playbackState != Player.STATE_READY &&
            joueur.playbackState != Player.STATE_ENDED && essais < 40
        ) {
            delay(10)
            essais++
        }
        // Volume rises to 25 %, 50 %, 75 % and then 100 % of volumeAvant over about 40 ms.
        for (i in 1..4) {
            joueur.volume = volumeAvant * i / 4f
            delay(10)
        }
    }

    /** Arrête le jeu courant. */
    fun arreterJeu() {
        // Cancelling runs the finally in jouer, which restores the volume without a fade.
        jeu?.cancel()
        jeu = null
    }

    /** Tout effacer : préparation, messages, pistes et plages déjà déclenchées. */
    fun annuler() {
        arreterJeu()
        messages.values.forEach { it.cancel() }
        messages.clear()
        // A failing release doesn't stop the remaining pistes from being released.
        pretes.values.forEach { runCatching { it.piste.release() } }
        pretes.clear()
        enPreparation.clear()
        // Emptying agies lets every plage trigger again after a later armer.
        agies.clear()
        armees = emptyList()
    }

    private companion object {
        /**
         * Avance minimale de la plage sur la position du lecteur pour passer
         * par un message positionné plutôt que par un déclenchement immédiat.
         */
        const val RETARD_MESSAGE_MS = 150L

        /** Au-delà de ce retard sur le début de la plage, on ne déclenche plus. */
        const val RETARD_MAX_MS = 2500L

        /** Avance du saut dans le flux sur la fin du condensé. */
        const val AVANCE_SAUT_MS = 250L
    }
}
