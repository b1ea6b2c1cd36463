package fr.talraria.aceradios.coeur

/**
 * Reechantillonnage mono 16 bits, pur, a phase polyphase : chaque sortie est
 * interpolee entre les echantillons d'entree avec un filtre Blackman applicable a n'importe
 * quelle fraction de position (precision au 256e d'echantillon).
 */
object Reechantillonneur {
    private const val PHASES = 256
    private const val DEMI_LARGEUR = 12

    /** [pcm] 16 bits entrelace sur [canaux] canaux a [frequence] Hz, vers 8 kHz mono. */
    fun mono8k(pcm: ShortArray, frequence: Int, canaux: Int): ShortArray =
        mono(pcm, frequence, canaux, 8000, COUPURE)

    /**
     * Reechantillonne [pcm] vers [cible] Hz en mono. [coupure] est la frequence de coupure
     * du filtre passe-bas, bornee sous le Nyquist source.
     */
    fun mono(pcm: ShortArray, frequence: Int, canaux: Int, cible: Int, coupure: Double): ShortArray {
        val nbCanaux = canaux.coerceAtLeast(1)
        // A trailing partial frame is dropped. With canaux of 0 or less, the input is read as
        // mono.
        val nbEchantillons = pcm.size / nbCanaux
        val moyennes = DoubleArray(nbEchantillons) { t ->
            var somme = 0.0
            for (c in 0 until nbCanaux) somme += pcm[t * nbCanaux + c]
            somme / nbCanaux
        }
        if (frequence == cible) {
            // At the same rate, only the channel average is returned, with no filtering.
            return ShortArray(nbEchantillons) { moyennes[it].toInt().coerceIn(-32768, 32767).toShort() }
        }

        val ratio = frequence.toDouble() / cible.toDouble()
        // For example, 3600 Hz at 44100 Hz gives about 0.0816, so the scale is about 0.163 and the
        // half-width is ceil(73.5) = 74 taps.
        val coupureNorm = minOf(coupure, 0.45 * frequence) / frequence   // borne sous le Nyquist source
        val echelle = 2.0 * coupureNorm                                 // ramene la coupure a 1 pour le sinus cardinal
        // Demi-largeur du filtre, elargie quand la coupure baisse.
        val demiLargeur = kotlin.math.ceil(DEMI_LARGEUR / echelle).toInt()

        // Coefficients sinc fenetres (Blackman) par phase fractionnaire, normalises a gain unite.
        val filtres = Array(PHASES) { p ->
            val frac = p.toDouble() / PHASES
            val brut = DoubleArray(2 * demiLargeur) { k ->
                val x = (k - demiLargeur + 1) - frac
                val arg = echelle * x
                val sinus = if (arg == 0.0) 1.0 else Math.sin(Math.PI * arg) / (Math.PI * arg)
                // This maps x from -(demiLargeur+1) to demiLargeur+1 onto 0 to 1, so the window
                // vanishes just beyond the outermost taps.
                val w = (x / (demiLargeur + 1) + 1) / 2.0
                val fenetre = if (w <= 0.0 || w >= 1.0) 0.0
                    else 0.42 - 0.5 * Math.cos(2 * Math.PI * w) + 0.08 * Math.cos(4 * Math.PI * w)  // Blackman
                sinus * fenetre
            }
            val total = brut.sum()
            DoubleArray(brut.size) { brut[it] / total }
        }

        // For 44100 Hz to 8000 Hz (ratio 5.5125), 44100 samples give (44099 / 5.5125).toInt() + 1
        // = 8000 outputs.
        val nbSortie = ((nbEchantillons - 1) / ratio).toInt() + 1
        return ShortArray(nbSortie) { s ->
            val position = s * ratio
            var entier = kotlin.math.floor(position).toInt()
            var phase = Math.round((position - entier) * PHASES).toInt()
            // Rounding a fraction near 1 gives 256, so it is carried as phase 0 of the next
            // sample.
            if (phase == PHASES) { phase = 0; entier += 1 }
            val filtre = filtres[phase]
            val debut = entier - demiLargeur + 1
            var valeur = 0.0
            for (k in filtre.indices) {
                val idx = debut + k
                // Taps outside the input count as zero, so the edge outputs lose part of their
                // unit gain.
                if (idx in 0 until nbEchantillons) valeur += moyennes[idx] * filtre[k]
            }
            Math.round(valeur).coerceIn(-32768L, 32767L).toShort()
        }
    }

    /** PCM brut 16 bits little-endian en echantillons. */
    fun echantillons(octets: ByteArray): ShortArray {
        val nb = octets.size / 2
        return ShortArray(nb) { t ->
            (((octets[2 * t].toInt() and 0xFF) or (octets[2 * t + 1].toInt() shl 8))).toShort()
        }
    }

    // Coupure par defaut du passe-bas pour la sortie a 8 kHz.
    private const val COUPURE = 3600.0
}
