package fr.talraria.aceradios.lecture

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import fr.talraria.aceradios.coeur.Reechantillonneur
import fr.talraria.aceradios.coeur.TamponAudio
import fr.talraria.aceradios.coeur.extraits.Wav
import java.nio.ByteBuffer

/**
 * Capture du son APRÈS décodage : alimentée par le nœud « Tee Audio Sink » (ci-dessous) qui
 * recopie chaque tampon PCM que le moteur audio s'apprête à jouer.
 *
 * Le compteur [remises] s'incrémente quand Media3 vide le pipeline ; cet objet y ajoute le
 * tampon circulaire et l'horodatage du dernier tampon reçu.
 */
@UnstableApi
object CapturePcm : TeeAudioProcessor.AudioBufferSink {

    /**
     * Porte qui alimente actuellement la capture PCM (voir [Porte]).
     */
    @Volatile
    internal var proprietaire: Any? = null


    /**
     * 32 s à 48 kHz stéréo 16 bits.
     */
    val tampon = TamponAudio(SECONDES_TAMPON * 48000 * 2 * 2)

    // Format courant (valide après le premier flush).
    @Volatile
    var frequence: Int = 0
        private set

    @Volatile
    var canaux: Int = 0
        private set

    @Volatile
    var encodage: Int = 0
        private set

    @Volatile
    private var pcm16: Boolean = false

    /** Incrémenté à chaque vidage du pipeline. */
    @Volatile
    var remises = 0
        private set

    @Volatile
    var octetsCopies = 0L
        private set

    @Volatile
    var dernierTamponMs = 0L
        private set

    @Volatile
    var ignores = 0L
        private set

    /** Horloge injectable, pour les tests. */
    @Volatile
    internal var horloge: () -> Long = { SystemClock.elapsedRealtime() }

    override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
        // The comparison is made before the fields are overwritten, so the diagnostic is logged
        // only on a real format change.
        val changement = sampleRateHz != frequence || channelCount != canaux || encoding != encodage
        frequence = sampleRateHz
        canaux = channelCount
        encodage = encoding
        // 2 : PCM 16 bits
        pcm16 = encoding == 2
        remises++
        tampon.vider()
        if (changement) {
            DiagnosticAudio.noter("capture : format $sampleRateHz Hz, $channelCount canaux, ${nomEncodage(encoding)}")
        }
    }

    override fun handleBuffer(buffer: ByteBuffer) {
        if (!buffer.hasRemaining()) return
        // Non-16-bit buffers are counted and dropped. The tee still plays them.
        if (!pcm16) {
            ignores++
            return
        }
        val n = buffer.remaining()
        val octets = ByteArray(n)
        // duplicate() : ne consomme pas le tampon d'origine (l'audio doit toujours sortir).
        buffer.duplicate().get(octets)
        tampon.ecrire(octets, 0, n)
        octetsCopies += n
        dernierTamponMs = horloge()
    }

    /**
     * Extrait mono en 8 kHz issu des [secondes] dernières secondes capturées.
     * Rend null tant que la capture ne contient pas cette durée ou si le format n'est pas PCM 16 bits.
     */
    fun mono8k(secondes: Double): ShortArray? {
        val hz = frequence
        val voies = canaux
        // Allows 10% slack, so a 10 s request succeeds once 9 s are captured. Example: 10 s at
        // 44100 Hz stereo needs 441000 × 2 × 2 = 1,764,000 bytes.
        if (!pcm16 || hz <= 0 || voies <= 0 || secondes() < 0.9 * secondes) return null
        // The frame count is truncated before multiplying by voies × 2, so the byte count stays a
        // whole number of frames.
        val octetsVoulus = (secondes * hz).toInt() * voies * 2
        val brut = tampon.derniers(octetsVoulus)
        return Reechantillonneur.mono8k(Reechantillonneur.echantillons(brut), hz, voies)
    }

    /**
     * Extrait des [secondes] dernières secondes capturées, mis en forme par [Wav.versExtrait].
     * Rend null tant que la capture ne contient pas cette durée ou si le format n'est pas PCM 16 bits.
     */
    fun extrait(secondes: Int): ShortArray? {
        val hz = frequence
        val voies = canaux
        if (!pcm16 || hz <= 0 || voies <= 0 || secondes() < secondes * 0.95) return null
        // Example: 30 s at 48000 Hz stereo gives 30 × 48000 × 2 × 2 = 5,760,000 bytes.
        val octetsVoulus = secondes * hz * voies * 2
        val data = tampon.derniers(octetsVoulus)
        val mono = Reechantillonneur.echantillons(data)
        return Wav.versExtrait(mono, hz, voies)
    }

    /**
     * Porte branchée sur un lecteur (voir [Rendus]) : ne copie le flux que si [actif]
     * est vrai au moment précis où le moteur audio consomme le tampon.
     */
    class Porte(private val actif: () -> Boolean) : TeeAudioProcessor.AudioBufferSink {
        // Format du dernier flush, mémorisé MÊME capture éteinte :
        // à l'activation de la capture, le format (et donc le tampon) est reconstruit
        // correctement sans exiger un changement de piste.
        private var format: Triple<Int, Int, Int>? = null

        override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
            format = Triple(sampleRateHz, channelCount, encoding)
            // Ne vide la capture partagée que si elle est active.
            if (actif()) {
                CapturePcm.flush(sampleRateHz, channelCount, encoding)
                // Marks this porte as owner so its next handleBuffer does not flush a second time.
                proprietaire = this
            } else if (proprietaire == this) {
                // Capture éteinte : le format a changé sans être reposé, la prochaine copie le reposera.
                proprietaire = null
            }
        }

        override fun handleBuffer(buffer: ByteBuffer) {
            if (!actif()) return
            // Another porte may have flushed the shared capture with its own format. This porte
            // re-flushes with its format before copying.
            if (proprietaire != this) {
                // Première copie depuis que CE lecteur possède la capture : (re)pose le format
                // avant de copier, faute de quoi le tampon hérité ne serait jamais vidé.
                format?.let { (hz, voies, enc) -> CapturePcm.flush(hz, voies, enc) }
                proprietaire = this
            }
            CapturePcm.handleBuffer(buffer)
        }
    }

    /**
     * Construit les moteurs audio dont la sortie passe par un [TeeAudioProcessor] relié à une [Porte].
     *
     * @param actif vrai quand la porte doit copier le flux dans la capture.
     */
    class Rendus(
        contexte: Context,
        private val actif: () -> Boolean = { true },
    ) : DefaultRenderersFactory(contexte) {
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
        ): AudioSink {
            // Sortie en entiers 16 bits : seul le PCM 16 bits est copié dans le tampon.
            return DefaultAudioSink.Builder(context)
                .setAudioProcessors(arrayOf<AudioProcessor>(TeeAudioProcessor(Porte(actif))))
                .setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .build()
        }
    }

    fun secondes(): Double {
        // Assumes 2 bytes per sample. Example: 48000 × 2 × 2 = 192000 bytes per second, so the 32
        // s buffer holds 6,144,000 bytes.
        val octetsSec = frequence * canaux * 2
        if (octetsSec <= 0 || !pcm16) return 0.0
        return tampon.taille / octetsSec.toDouble()
    }

    val pcm16Actif: Boolean get() = pcm16

    /**
     * Codes are the encoding values received by flush. Only 2 is copied, matching the pcm16 check
     * in handleBuffer.
     */
    fun nomEncodage(e: Int): String = when (e) {
        2 -> "PCM 16 bits"
        4 -> "PCM flottant (non copié)"
        21 -> "PCM 24 bits (non copié)"
        22 -> "PCM 32 bits (non copié)"
        0 -> "aucun"
        else -> "encodé $e (non copié)"
    }

    /** Réinitialise entièrement l'état (réservé aux tests). */
    internal fun reinitialiser() {
        frequence = 0
        canaux = 0
        encodage = 0
        pcm16 = false
        octetsCopies = 0
        remises = 0
        dernierTamponMs = 0
        ignores = 0
        // Clearing the owner makes the next active porte re-flush its format before its first
        // copy.
        proprietaire = null
        tampon.vider()
    }

    const val SECONDES_TAMPON = 32
}
