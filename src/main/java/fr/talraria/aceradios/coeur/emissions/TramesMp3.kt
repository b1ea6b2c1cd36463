/*
 * Splits an MP3 stream into frames, recording for each frame a 48-bit identifier cut from the MD5
 * of its header and body, plus its duration in microseconds. lire first skips a leading tag block.
 * It then slides a four-byte header window one byte at a time until longueurTrame accepts it,
 * reads the rest of the frame, hashes it, and appends id and duration to two parallel lists.
 * Reaching the end of the stream or a true arret stops the scan and returns what was collected.
 */
package fr.talraria.aceradios.coeur.emissions

import java.io.BufferedInputStream
import java.io.InputStream
import java.security.MessageDigest

/**
 * Lecture de la structure d’un MP3 : découpage en trames, avec pour chacune
 * une empreinte (48 premiers bits du MD5 de la trame) et sa durée.
 */
internal object TramesMp3 {

    /**
     * Row 0 serves version 3 and row 1 version 2; the column is the four-bit bitrate index, whose
     * values 0 and 15 are rejected before lookup.
     */
    private val DEBIT = arrayOf(
        intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320),
        intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160),
    )
    private val FREQ = intArrayOf(44100, 48000, 32000)

    /**
     * Growable long array that doubles its capacity when full; toArray returns a copy trimmed to
     * the added count.
     */
    private class LongList {
        private var values = LongArray(1024)
        private var size = 0

        fun add(v: Long) {
            if (size == values.size) values = values.copyOf(size * 2)
            values[size++] = v
        }

        fun toArray(): LongArray = values.copyOf(size)
    }

    /** Longueur en octets d’une trame MPEG1/2 (0 si l’en-tête est invalide). */
    internal fun longueurTrame(h: IntArray): Int {
        if (h[0] != 0xFF || (h[1] and 0xE6) != 0xE2) return 0
        val version = (h[1] shr 3) and 0x3
        if (version != 3 && version != 2) return 0
        val debitIdx = h[2] shr 4
        val freqIdx = (h[2] shr 2) and 0x3
        val padding = (h[2] shr 1) and 0x1
        if (debitIdx == 0 || debitIdx == 15 || freqIdx == 3) return 0
        val bitrate = DEBIT[if (version == 3) 0 else 1][debitIdx]
        val freq = FREQ[freqIdx] / (if (version == 3) 1 else 2)
        val samples = if (version == 3) 1152 else 576
        // Example: version 3, table value 128, 44100 Hz and no padding give 144*128*1000/44100 =
        // 417 bytes, header included.
        return (samples / 8) * bitrate * 1000 / freq + padding
    }

    /**
     * Only called on headers that longueurTrame accepted, so freqIdx is never 3 here; version 3 at
     * 44100 Hz gives 1152*1000000/44100 = 26122 µs.
     */
    private fun dureeUs(h: IntArray): Long {
        val version = (h[1] shr 3) and 0x3
        val freqIdx = (h[2] shr 2) and 0x3
        val freq = FREQ[freqIdx] / (if (version == 3) 1 else 2)
        val samples = (if (version == 3) 1152 else 576).toLong()
        return samples * 1_000_000 / freq
    }

    /**
     * Parcourt un MP3 (éventuellement ID3 en tête) et renvoie ses trames.
     * [arret] est interrogé avant chaque trame pour pouvoir interrompre un gros fichier.
     */
    fun lire(entree: java.io.InputStream, arret: () -> Boolean = { false }): TramesFichier {
        val bis = BufferedInputStream(entree, 65536)

        val md5 = MessageDigest.getInstance("MD5")
        val ids = LongList()
        val durees = LongList()
        val buf = ByteArray(2048)
        var bufLen = 0

        // Saut d’un éventuel bloc ID3 en tête.
        val hdr = ByteArray(10)
        val n = bis.readNBytes(hdr, 0, 10)
        if (n == 10 && hdr[0].toInt() == 0x49 && hdr[1].toInt() == 0x44 && hdr[2].toInt() == 0x33) {
            // Each of the four size bytes contributes seven bits; the ten header bytes are already
            // consumed, and a truncated tag yields an empty result.
            val tailleTag = ((hdr[6].toInt() and 0x7F) shl 21) or
                ((hdr[7].toInt() and 0x7F) shl 14) or
                ((hdr[8].toInt() and 0x7F) shl 7) or
                (hdr[9].toInt() and 0x7F)
            if (bis.skipNBytes2(tailleTag.toLong()) < tailleTag) return TramesFichier(LongArray(0), LongArray(0))
        } else {
            // Bytes read while probing for a tag (fewer than ten at stream end) are replayed by
            // lireSuivant before the stream is read.
            System.arraycopy(hdr, 0, buf, 0, n)
            bufLen = n
        }

        // File des octets déjà en mémoire tampon.
        var bufPos = 0

        fun lireSuivant(): Int {
            return if (bufPos < bufLen) buf[bufPos++].toInt() and 0xFF else bis.read()
        }

        val h = IntArray(4)
        var i = 0
        while (!arret()) {
            // Lecture des octets d’en-tête manquants.
            while (i < 4) {
                val octet = lireSuivant()
                if (octet < 0) return TramesFichier(ids.toArray(), durees.toArray())
                h[i++] = octet
            }
            val len = longueurTrame(h)
            if (len == 0) {
                // Pas une trame : on décale d’un octet.
                h[0] = h[1]; h[1] = h[2]; h[2] = h[3]; i = 3
                continue
            }
            val corps = ByteArray(len - 4)
            var cur = 0
            // Part of the body may still sit in the replay buffer.
            while (cur < corps.size && bufPos < bufLen) {
                corps[cur++] = buf[bufPos++]
            }
            while (cur < corps.size) {
                val lu = bis.read(corps, cur, corps.size - cur)
                if (lu < 0) return TramesFichier(ids.toArray(), durees.toArray())
                cur += lu
            }
            md5.reset()
            md5.update(byteArrayOf(h[0].toByte(), h[1].toByte(), h[2].toByte(), h[3].toByte()))
            md5.update(corps)
            val digest = md5.digest()
            var id = 0L
            // Packs the first six digest bytes big-endian into the low 48 bits.
            for (k in 0 until 6) id = (id shl 8) or (digest[k].toLong() and 0xFF)
            ids.add(id)
            durees.add(dureeUs(h))
            i = 0
        }
        return TramesFichier(ids.toArray(), durees.toArray())
    }

    /**
     * skip may return 0 before the end, so a single read decides between progress and end of
     * stream; the result is the count actually skipped.
     */
    private fun InputStream.skipNBytes2(n: Long): Long {
        var restant = n
        while (restant > 0) {
            val saute = this.skip(restant)
            if (saute <= 0) {
                if (this.read() < 0) break
                restant--
            } else {
                restant -= saute
            }
        }
        return n - restant
    }
}
