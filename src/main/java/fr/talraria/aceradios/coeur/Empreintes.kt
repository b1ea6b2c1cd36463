/*
 * Turns mono 8 kHz PCM into a list of landmark fingerprints and serializes them. calculer slices
 * the signal into overlapping Hann-windowed frames and runs fft on each, keeping at most one
 * strong peak per band. It then pairs each peak with a few later peaks, giving a hash plus the
 * anchor's frame index. encoder and sha256 both go through octets, so the Base64 text and the key
 * describe the same bytes in the same order.
 */
package fr.talraria.aceradios.coeur

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin

/**
 * Empreintes acoustiques de l'appli, sur du PCM mono 8 kHz. Pur, sans Android.
 *
 * Le spectre est pris par trames de [TRAME] échantillons tous les [PAS] (32 ms, le pas de
 * [CorrespondanceEmpreintes.position]) ; chaque trame garde au plus un pic par bande de
 * fréquences, s'il dépasse nettement le niveau moyen de la trame. Chaque pic (l'ancre) est
 * apparié aux [CIBLES] premiers pics des [ZONE] trames suivantes : le hash code les deux
 * fréquences et leur écart en trames, le décalage est la trame de l'ancre. Deux captures du même
 * son donnent les mêmes hashes, à un écart de décalage constant près : c'est ce que compte
 * [CorrespondanceEmpreintes.scorer].
 */
object Empreintes {
    const val TRAME = 512
    /**
     * At 8 kHz, a 512-sample frame gives 15.625 Hz per bin and a 256-sample step is 32 ms, so
     * frames overlap by half.
     */
    const val PAS = 256
    const val CIBLES = 3
    const val ZONE = 31

    /** Bandes de fréquences (en classes de 15,6 Hz), un pic au plus par bande et par trame. */
    private val BANDES = listOf(6 until 16, 16 until 32, 32 until 64, 64 until 128, 128 until 256)

    /** Marge (en log de l'amplitude) d'un pic au-dessus de la moyenne de sa trame. */
    private const val MARGE = 1.0

    fun calculer(pcm: ShortArray): List<Empreinte> {
        val fenetre = DoubleArray(TRAME) { 0.5 - 0.5 * cos(2 * PI * it / TRAME) }
        val pics = ArrayList<List<Int>>()
        var debut = 0
        // Only whole frames are taken: one second (8,000 samples) gives 30 frames, and fewer than
        // 512 samples gives an empty result.
        while (debut + TRAME <= pcm.size) {
            val re = DoubleArray(TRAME) { pcm[debut + it] * fenetre[it] }
            val im = DoubleArray(TRAME)
            fft(re, im)
            // Only the first half of the bins is kept, since for real input the other half mirrors
            // it.
            val niveaux = DoubleArray(TRAME / 2) { ln(1.0 + hypot(re[it], im[it])) }
            val seuil = niveaux.average() + MARGE
            // Each band gives its loudest bin only if that bin clears the threshold, so a frame
            // holds zero to five peaks, in band order.
            pics.add(BANDES.mapNotNull { b -> b.maxBy { niveaux[it] }.takeIf { niveaux[it] > seuil } })
            debut += PAS
        }
        val out = ArrayList<Empreinte>()
        for (t in pics.indices) for (f1 in pics[t]) {
            var n = 0
            for (t2 in t + 1..minOf(t + ZONE, pics.lastIndex)) {
                for (f2 in pics[t2]) {
                    // n counts pairs across frames, so frames without peaks do not use up the
                    // quota, and the zone stops at the last frame.
                    if (n++ >= CIBLES) break
                    // In the hash, f1 starts at bit 13, f2 fills bits 5 to 12 and the frame gap
                    // fills bits 0 to 4, up to ZONE = 31. For example, f1 20, f2 40 and gap 3 give
                    // 165123.
                    out.add(Empreinte((f1 shl 13) or (f2 shl 5) or (t2 - t), t))
                }
                if (n >= CIBLES) break
            }
        }
        return out
    }

    /** Six octets par empreinte (le hash, puis le décalage sur 16 bits), en Base64. */
    fun encoder(e: List<Empreinte>): String = Base64.getEncoder().encodeToString(octets(e))

    /** Empreinte SHA-256, en hexadécimal, de la forme encodée : la clé d'un extrait. */
    fun sha256(e: List<Empreinte>): String =
        MessageDigest.getInstance("SHA-256").digest(octets(e)).joinToString("") { "%02x".format(it) }

    private fun octets(e: List<Empreinte>): ByteArray {
        val tampon = ByteBuffer.allocate(e.size * 6)
        // ByteBuffer writes big-endian, and only the low 16 bits of the offset are kept.
        for (x in e) tampon.putInt(x.hash).putShort(x.decalage.toShort())
        return tampon.array()
    }

    /** Transformée de Fourier rapide en place (taille en puissance de deux). */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            // This builds j as the bit-reversed index of i; swapping only when i < j exchanges
            // each pair once.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { re[i] = re[j].also { re[j] = re[i] }; im[i] = im[j].also { im[j] = im[i] } }
        }
        var longueur = 2
        // The butterflies grow from pairs up to the full length, combining the two halves with the
        // twiddle factor e^(-2πik/length).
        while (longueur <= n) {
            val angle = -2 * PI / longueur
            for (i in 0 until n step longueur) for (k in 0 until longueur / 2) {
                val c = cos(angle * k); val s = sin(angle * k)
                val a = i + k; val b = a + longueur / 2
                val xr = re[b] * c - im[b] * s; val xi = re[b] * s + im[b] * c
                re[b] = re[a] - xr; im[b] = im[a] - xi
                re[a] += xr; im[a] += xi
            }
            longueur = longueur shl 1
        }
    }
}
