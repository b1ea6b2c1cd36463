package fr.talraria.aceradios.lecture

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import fr.talraria.aceradios.coeur.condensation.AssemblageExtraits
import fr.talraria.aceradios.coeur.condensation.PlanCondensation
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * Les extraits d'une condensation, décodés depuis la source
 * (MediaExtractor → MediaCodec), puis assemblés en un seul PCM.
 *
 * Un seul extracteur et un seul codec servent à tous les extraits : on se place au début
 * de chacun, on le décode, et on vide le codec avant le suivant. Sur échec : null.
 */
object DecodeurExtraits {
    /**
     * Décode chaque extrait du plan à partir de la position de début de l'entrée, puis
     * les assemble en PCM 16 bits.
     */
    fun preparer(
        source: String,
        debutMs: Long,
        finMs: Long,
    ): Condense? {
        val t0 = System.nanoTime()
        val extracteur = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extracteur.setDataSource(source)
            val piste = (0 until extracteur.trackCount)
                .firstOrNull { extracteur.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
                ?: return null
            extracteur.selectTrack(piste)
            val format = extracteur.getTrackFormat(piste)
            val frequence = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val canauxFichier = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Mono et stéréo seulement (échantillons entrelacés par frame).
            if (canauxFichier !in 1..2) return null

            val dureeMs = finMs - debutMs
            val trameApprox = ((finMs - debutMs) * frequence / 1000).toInt()
            val plan = PlanCondensation.pour(trameApprox, frequence) ?: return null
            // The chosen track passed the filter on a non-null audio MIME, so this lookup is not
            // null.
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            // Extraits décodés un à un, assemblés après (cf. AssemblageExtraits).
            val trameEntree = debutMs * frequence / 1000L
            // 1. On décode chaque extrait (le codec est vidé entre deux seek).
            val bruts = ArrayList<FloatArray>(plan.n)
            for (i in 0 until plan.n) {
                val brut = extrait(
                    extracteur, codec, frequence, canauxFichier,
                    trameEntree + plan.debutExtrait(i), plan.l + plan.f,
                ) ?: return null
                bruts.add(brut)
            }
            // 2. Puis on les assemble.
            val mixes = AssemblageExtraits.assembler(plan, canauxFichier) { bruts[it] }
            val frames = ShortArray(mixes.size) {
                (mixes[it] * 32767f).roundToInt().coerceIn(-32768, 32767).toShort()
            }
            val tempsMs = (System.nanoTime() - t0) / 1_000_000
            return Condense(frequence, canauxFichier, frames, dureeMs, tempsMs)
        } catch (e: Exception) {
            Log.w("EmissionsPubs", "extraits non préparés : ${e.message}")
            return null
        } finally {
            // Each step is wrapped on its own so that a failing stop still lets release run. codec
            // is null if the failure came before its creation.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extracteur.release() }
        }
    }

    /**
     * Décode [trames] frames à partir de la trame [trameDebut] (position dans le flux).
     * Null si le nombre de canaux décodés diffère, ou si moins de la moitié des frames
     * a été obtenue avant la fin du flux ou du délai.
     */
    private fun extrait(
        extracteur: MediaExtractor,
        codec: MediaCodec,
        frequence: Int,
        canaux: Int,
        trameDebut: Long,
        trames: Int,
    ): FloatArray? {
        // Converts the start frame to microseconds, then backs off AVANT_US. At 44100 Hz, frame
        // 441000 gives 10,000,000 µs, so the seek targets 9,850,000 µs.
        val arriereUs = (1_000_000 * trameDebut / frequence) - AVANT_US
        // Clamped at zero for an extrait starting in the first 150 ms. The seek may land earlier
        // still, on the previous sync point.
        extracteur.seekTo(maxOf(0L, arriereUs), MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        codec.flush()  // on repart d'un décodeur vide après le seek
        val pcm = FloatArray(trames * canaux)
        val info = MediaCodec.BufferInfo()
        var frameVoulue = 0       // prochaine frame (relative à trameDebut) à recopier
        val butoir = System.nanoTime() + DELAI_EXTRAIT_MS * 1_000_000L
        var enFinEntree = false
        var floatSortie = false
        // Each extrait gets at most DELAI_EXTRAIT_MS of decoding, whatever frameVoulue has
        // reached.
        while (frameVoulue < trames && System.nanoTime() < butoir) {
            if (!enFinEntree) {
                val idx = codec.dequeueInputBuffer(2_000L)
                if (idx >= 0) {
                    val buf = codec.getInputBuffer(idx)!!
                    val lu = extracteur.readSampleData(buf, 0)
                    if (lu < 0) {
                        // An empty buffer flagged end of stream is queued once; enFinEntree stops
                        // any further input.
                        codec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        enFinEntree = true
                    } else {
                        codec.queueInputBuffer(idx, 0, lu, extracteur.sampleTime, 0)
                        extracteur.advance()
                    }
                }
            }
            when (val idxSortie = codec.dequeueOutputBuffer(info, 2_000L)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val fmt = codec.outputFormat
                    floatSortie = fmt.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        fmt.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    // The output array is indexed by the file's channel count, so a decoder that
                    // changes it cannot be copied.
                    if (fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != canaux) return null
                }
                in 0..Int.MAX_VALUE -> {
                    val sortie = codec.getOutputBuffer(idxSortie)!!.order(ByteOrder.nativeOrder())
                    // frame absolue du paquet décodé
                    val framePaquet = Math.round(info.presentationTimeUs * frequence / 1_000_000.0)
                    // A sample is 4 bytes for float output and 2 for 16-bit. So 4096 bytes of
                    // 16-bit stereo make 1024 frames.
                    val nbFrames = info.size / (if (floatSortie) 4 else 2) / canaux
                    sortie.position(info.offset)
                    for (f in 0 until nbFrames) {
                        // position de la frame dans l'extrait
                        val frameRel = f + framePaquet - trameDebut
                        for (c in 0 until canaux) {
                            // toujours consommer un échantillon (avance le buffer), garder seulement dans la fenêtre
                            val s = if (floatSortie) sortie.float else sortie.short / 32768f
                            if (0L <= frameRel && frameRel < trames) {
                                val position = frameRel.toInt()
                                pcm[position * canaux + c] = s
                                // frameVoulue only advances over an unbroken run of complete
                                // frames, so a gap holds it back even when later frames get
                                // filled.
                                if (c == canaux - 1 && position == frameVoulue) frameVoulue++
                            }
                        }
                    }
                    codec.releaseOutputBuffer(idxSortie, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        }
        // trop court (décode raté / flux coupé) → null.
        return if (frameVoulue >= trames / 2) pcm else null
    }

    class Condense(
        val frequence: Int,
        val canaux: Int,
        val pcm: ShortArray,
        val entreeMs: Long,
        val tempsPreparationMs: Long,
    ) {
        /**
         * Whole frames times 1000 over the rate: 88200 samples in stereo at 44100 Hz give 1000 ms.
         */
        val dureeMs: Long get() = (pcm.size.toLong() / canaux) * 1000L / frequence
    }

    // Recul avant le début de l'extrait pour accrocher un point de synchro. Les trames
    // décodées avant l'extrait sont écartées.
    private const val AVANT_US = 150_000L
    private const val DELAI_EXTRAIT_MS = 3_000L
}
