package fr.talraria.aceradios.coeur.extraits

import fr.talraria.aceradios.coeur.Reechantillonneur

/**
 * Écriture et lecture de fichiers WAV en PCM 16 bits.
 */
object Wav {
    /** Enveloppe RIFF d'un PCM non compressé : 12 + 24 + 8. */
    const val ENTETE = 44

    /** Fréquence de coupure passée au rééchantillonneur. */
    const val COUPURE = 5_000.0

    /** Fréquence des extraits, en Hz. */
    const val FREQUENCE = 11025

    fun ecrire(
        pcm: ShortArray,
        frequence: Int = FREQUENCE,
        canaux: Int = 1,
    ): ByteArray {
        require(frequence > 0 && canaux in 1..8) { "format invalide" }

        val donnees = pcm.size * 2
        val fichier = ByteArray(ENTETE + donnees)
        var o = 0
        fun texte(s: String) {
            s.forEach { fichier[o++] = it.code.toByte() }
        }
        fun entier(v: Long, bits: Int) {
            repeat(bits / 8) { fichier[o++] = (v shr (8 * it)).toByte() }
        }
        fun demi(v: Int) = entier(v.toLong(), 16)
        texte("RIFF")
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the samples.
        entier((36 + donnees).toLong(), 32)
        texte("WAVE")
        texte("fmt ")
        entier(16, 32) // taille
        demi(1) // PCM
        demi(canaux)
        entier(frequence.toLong(), 32)
        // Byte rate example: 11025 Hz × 1 channel × 2 bytes = 22050 bytes per second.
        entier(frequence.toLong() * canaux * 2, 32) // octets/s
        demi(canaux * 2) // octets/image
        demi(16) // bits/échantillon
        texte("data")
        entier(donnees.toLong(), 32)
        for (e in pcm) {
            val v = e.toInt()
            // Samples are little-endian, low byte first, matching u16 on reading.
            fichier[o++] = v.toByte()
            fichier[o++] = (v shr 8).toByte()
        }
        return fichier
    }

    /**
     * Lit un WAV en PCM 16 bits, 1 à 8 canaux ; null si le format n'est pas reconnu.
     */
    fun lire(o: ByteArray): SonPcm? {
        if (o.size < 12 || !texte(o, 0, "RIFF") || !texte(o, 8, "WAVE")) return null
        var p = 12
        var format = 0
        var canaux = 0
        var frequence = 0
        var bits = 0
        while (p + 8 <= o.size) {
            val taille = u32(o, p + 4)
            // Seul le bloc data peut annoncer plus d'octets que le fichier n'en contient
            if (taille < 0 || taille > o.size - (p + 8) && !texte(o, p, "data")) return null
            when {
                texte(o, p, "fmt ") -> {
                    if (taille < 16) return null
                    format = u16(o, p + 8)
                    canaux = u16(o, p + 10)
                    frequence = u32(o, p + 12).toInt()
                    bits = u16(o, p + 22)
                }
                texte(o, p, "data") -> {
                    // A fmt chunk must come before data; otherwise format is still 0 and the file
                    // is rejected.
                    if (format != 1 || bits != 16 || canaux !in 1..8 || frequence <= 0) return null
                    // A data chunk may announce more bytes than remain, so reading stops at the
                    // end of the array; an odd trailing byte is dropped by l / 2.
                    val l = minOf(taille, (o.size - (p + 8)).toLong()).toInt()
                    val s = ShortArray(l / 2) { i ->
                        val b = p + 8 + i * 2
                        ((o[b].toInt() and 255) or (o[b + 1].toInt() shl 8)).toShort()
                    }
                    return SonPcm(s, frequence, canaux)
                }
            }
            // RIFF chunks are padded to an even length, so an odd size skips one extra byte.
            p += 8 + taille.toInt() + (taille.toInt() and 1)
        }
        return null
    }

    /**
     * Ramène le son à un seul canal, à [FREQUENCE] Hz.
     */
    fun versExtrait(pcm: ShortArray, frequence: Int, canaux: Int): ShortArray =
        Reechantillonneur.mono(pcm, frequence, canaux, FREQUENCE, COUPURE)

    private fun texte(o: ByteArray, p: Int, s: String) =
        p + 4 <= o.size && (0..3).all { o[p + it] == s[it].code.toByte() }

    /**
     * Infix calls are left-associative, so this is (b and 255) shl 8.
     */
    private fun u16(o: ByteArray, p: Int) = (o[p].toInt() and 255) or (o[p + 1].toInt() and 255 shl 8)

    private fun u32(o: ByteArray, p: Int) = (0..3).fold(0L) { v, i -> v or ((o[p + i].toLong() and 255) shl (8 * i)) }
}
