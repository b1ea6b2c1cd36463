package fr.talraria.aceradios.lecture

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Debug
import android.util.Log
import fr.talraria.aceradios.coeur.emissions.BlancsFin
import fr.talraria.aceradios.coeur.emissions.BorneFinFichier
import java.io.File
import java.nio.ByteOrder

/**
 * Mesure le silence terminal d'un fichier audio local en décodant
 * **seulement la fin** du flux.
 */
object AnalyseFinFichier {

    private const val PRECISION_US = 150_000L

    /**
     * Limite de temps du décodage : empêche tout blocage si le décodeur
     * ne produit plus rien.
     */
    private const val DELAI_MS = 6_000L

    /**
     * Analyse la fin de [fichier] et journalise le temps CPU consommé
     * par ce fil ; null si aucune piste audio ou si l'analyse échoue.
     */
    fun analyser(fichier: File): BorneFinFichier? {
        // Mesure du temps CPU consommé par CE fil (hors décodeurs).
        val debutCpuNs = Debug.threadCpuTimeNanos()
        val borne = analyserFichier(fichier)
        Log.i(
            "BlancsFin",
            "temps de calcul de l'analyse (ce fil, hors décodeur) : ${(Debug.threadCpuTimeNanos() - debutCpuNs) / 1_000_000} ms"
        )
        return borne
    }

    private fun analyserFichier(fichier: File): BorneFinFichier? {
        val extracteur = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extracteur.setDataSource(fichier.path)
            val index = (0 until extracteur.trackCount).firstOrNull {
                extracteur.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: return null
            extracteur.selectTrack(index)
            val format = extracteur.getTrackFormat(index)
            val dureeMs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION) / 1000
            } else 0L
            // The duration is kept at 1 ms or more even when the format gives none.
            val normal = BorneFinFichier(fichier.length(), maxOf(dureeMs, 1L), 0L)
            // Streams of 10 s or less, or with no known duration, are never decoded and keep a
            // zero cut.
            if (dureeMs <= 10_000L) return normal

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(format, null, null, 0)
                start()
            }
            // Seek 40 s avant la fin annoncée, moins une marge de précision,
            // puis décodage jusqu'à la fin réelle.
            val origineUs = maxOf(0L, (dureeMs - 40_000L) * 1000 - PRECISION_US)
            extracteur.seekTo(origineUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val decode = decoderJusquALaFin(extracteur, codec) ?: return normal
            // Trace : niveau mesuré et fin décodée.
            Log.i("BlancsFin", "durée annoncée ${dureeMs} ms, fin décodée ${decode.finMs} ms, " +
                "${decode.niveaux.size} trames, niveau ${BlancsFin.niveau(decode.niveaux)?.toInt()} dBFS")
            // Durée annoncée peu fiable : on garde la borne sans coupe.
            if (!BlancsFin.dureeFiable(dureeMs, decode.finMs)) return normal
            normal.copy(coupeMs = BlancsFin.coupeMs(decode.niveaux))
        } catch (e: Exception) {
            Log.w("BlancsFin", "analyse impossible : ${e.message}")
            null
        } finally {
            // Each release is wrapped separately so one failure cannot skip the others.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extracteur.release() }
        }
    }

    private class Decode(val niveaux: DoubleArray, val finMs: Long)

    // Décode jusqu'à la fin du flux ou jusqu'à l'échéance ; null si le
    // format de sortie n'est pas exploitable.
    private fun decoderJusquALaFin(extracteur: MediaExtractor, codec: MediaCodec): Decode? {
        val infos = MediaCodec.BufferInfo()
        val echeance = System.nanoTime() + 6_000_000_000L
        var fluxCours: BlancsFin.NiveauxEnFlux? = null
        var finAtteinteUs = 0L
        var sortieFinie = false
        var canaux = 0
        var rateHz = 0
        while (System.nanoTime() < echeance) {
            if (!sortieFinie) sortieFinie = alimenter(extracteur, codec)

            val i = codec.dequeueOutputBuffer(infos, 5_000L)
            when {
                i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val f = codec.outputFormat
                    canaux = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    rateHz = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    // Only mono or stereo with a positive rate is accepted. Any other layout gives
                    // null.
                    if (canaux !in 1..2 || rateHz <= 0) return null
                    fluxCours = BlancsFin.NiveauxEnFlux(canaux, rateHz)
                    if (f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        f.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT
                    ) return null
                }
                i >= 0 -> {
                    // Buffers that arrive before the output format is known are released without
                    // being measured.
                    if (infos.size > 0 && fluxCours != null) {
                        val tampon = codec.getOutputBuffer(i)!!
                            .order(ByteOrder.nativeOrder()).asShortBuffer()
                        // Each 16-bit sample takes two bytes.
                        val tableau = ShortArray(infos.size / 2).also { tampon.get(it) }
                        fluxCours.ajouter(tableau)
                        // Elapsed time uses frames, meaning shorts divided by channels. For
                        // example, 4096 shorts of stereo at 44100 Hz give 2048 frames, so 2048 × 1
                        // 000 000 / 44100 = 46 439 µs past the buffer's timestamp.
                        finAtteinteUs = infos.presentationTimeUs +
                            tableau.size.toLong() / canaux * 1_000_000 / rateHz
                    }
                    codec.releaseOutputBuffer(i, false)
                    // The buffer is released before the end-of-stream return, so the codec never
                    // keeps it.
                    if (infos.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        return fluxCours?.let { Decode(it.resultat(), finAtteinteUs / 1000) }
                    }
                }
                // Autres codes (délai dépassé, tampons changés) : ignorés.
            }
        }
        /**
         * The deadline ran out before end of stream, so the caller falls back to the uncut bound.
         */
        return null
    }

    /** À appeler tant que reste faux ; vrai quand l'EOS est entré. */
    private fun alimenter(extracteur: MediaExtractor, codec: MediaCodec): Boolean {
        while (true) {
            val entree = codec.dequeueInputBuffer(0)
            // The call does not wait. When no input buffer is free, control goes back so the
            // output side keeps draining.
            if (entree < 0) return false
            val tampon = codec.getInputBuffer(entree)!!
            val lus = extracteur.readSampleData(tampon, 0)
            if (lus < 0) {
                codec.queueInputBuffer(entree, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                return true
            }
            codec.queueInputBuffer(entree, 0, lus, extracteur.sampleTime, 0)
            extracteur.advance()
        }
    }
}
