package fr.talraria.aceradios.coeur.emissions

/** Le débit d'un fichier MP3, lu dans l'entête de sa première trame. */
object DebitMp3 {
    /** Débits en kb/s par indice : MPEG-1 couche III, puis MPEG-2/2.5 couche III. */
    private val MPEG1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val MPEG2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)

    /** Le débit en bits par seconde de la première trame de couche III trouvée dans [octets], ou null. */
    fun depuis(octets: ByteArray): Long? {
        for (i in 0 until octets.size - 3) {
            if (octets[i].toInt() and 0xFF != 0xFF || octets[i + 1].toInt() and 0xE0 != 0xE0) continue
            val b1 = octets[i + 1].toInt()
            val b2 = octets[i + 2].toInt() and 0xFF
            val version = (b1 shr 3) and 3
            // Couche III seulement (bits 01), version réservée (01) exclue.
            if ((b1 shr 1) and 3 != 1 || version == 1) continue
            val indice = b2 shr 4
            if (indice == 0 || indice == 15 || (b2 shr 2) and 3 == 3) continue
            val kbps = if (version == 3) MPEG1[indice] else MPEG2[indice]
            return kbps * 1000L
        }
        return null
    }
}
