package fr.talraria.aceradios.coeur.emissions

import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Repère les « blancs » en fin d'épisode (sons d'attente laissés après le
 * contenu) et déduit l'endroit où s'interrompre.
 *
 * Méthode : énergie RMS en tranches de [TRAME_MS], seuil adaptatif relatif au
 * 95e centile. On coupe seulement si le gain atteint au moins [GAIN_MIN_MS].
 */
object BlancsFin {
    /** Taille des tranches d'analyse. */
    const val TRAME_MS = 20
    /** Distance entre le 95e centile et le seuil (dB), avant bornage. */
    const val ECART_RELATIF_DB = 35.0
    const val SEUIL_MIN_DB = -60.0
    const val SEUIL_MAX_DB = -40.0
    /** Analyse plus courte : rien à couper. */
    const val FENETRE_MIN_MS = 10_000L
    /** En dessous, pas de contenu nettement au-dessus du bruit : on ne touche à rien. */
    const val NIVEAU_MIN_DB = -45.0
    const val COUPE_MAX_MS = 25_000L
    /** Marge gardée avant l'entrée en silence franc. */
    const val MARGE_MS = 250L
    /** Durée de fin gardée par défaut par [NiveauxEnFlux.resultat]. */
    const val FENETRE_MS = 40_000L
    /** Coupe plus courte : pas la peine d'interrompre pour si peu. */
    const val GAIN_MIN_MS = 500L
    /** Écart toléré entre la durée annoncée et la fin décodée. */
    const val ECART_DUREE_MAX_MS = 1_000L
    /** Plancher sous lequel les trames sont ignorées (silences numériques). */
    const val PLANCHER_DB = -80.0

    /** Niveau RMS (dBFS) par trame ; le dernier PCM incomplet est ignoré. */
    fun niveauxDb(pcm: ShortArray, canaux: Int, frequence: Int): DoubleArray {
        // Samples per frame across all channels. At 44100 Hz, 20 ms gives 882 per channel, or 1764
        // in stereo. Integer division drops any fractional sample.
        val parTrame = canaux * (frequence * TRAME_MS / 1000)
        if (parTrame <= 0 || canaux <= 0) return DoubleArray(0)
        // A trailing partial frame is left out by integer division.
        val n = pcm.size / parTrame
        return DoubleArray(n) { trame ->
            var s = 0.0
            val debut = trame * parTrame
            for (i in debut until debut + parTrame) {
                // Scales a 16-bit sample into [-1, 1).
                val x = pcm[i] / 32768.0
                s += x * x
            }
            // The 1e-9 keeps log10 finite on digital silence, giving about -180 dB, far below
            // PLANCHER_DB.
            20.0 * log10(sqrt(s / parTrame) + 1e-9)
        }
    }

    /** 95e centile des niveaux au-dessus du plancher — le « vrai » contenu. */
    fun niveau(niveaux: DoubleArray): Double? {
        // Frames at or below PLANCHER_DB are dropped so digital silence cannot pull the percentile
        // down.
        val tries = niveaux.filter { it > PLANCHER_DB }.sorted()
        if (tries.isEmpty()) return null
        // The index is floored. With 100 levels, 99 * 0.95 = 94.05, so index 94 is used.
        return tries[((tries.size - 1) * 0.95).toInt()]
    }

    /** Sous-seuil : [ECART_RELATIF_DB] sous le 95e centile, borné. */
    fun seuil(niveau: Double): Double =
        (niveau - ECART_RELATIF_DB).coerceIn(SEUIL_MIN_DB, SEUIL_MAX_DB)

    /**
     * Fin décodée → millisecondes à couper en fin (0 = rien à faire).
     * Rien si l'analyse est trop courte, le contenu trop faible ou le gain
     * sous [GAIN_MIN_MS] ; la coupe est bornée à [COUPE_MAX_MS].
     */
    fun coupeMs(niveaux: DoubleArray): Long {
        // 500 frames give 10 000 ms, the least that passes FENETRE_MIN_MS.
        val dureeMs = niveaux.size.toLong() * TRAME_MS
        if (dureeMs < FENETRE_MIN_MS) return 0 // analyse trop courte pour être parlante
        val pic = niveau(niveaux) ?: return 0 // contenu inaudible : ne rien oser
        if (pic < NIVEAU_MIN_DB) return 0
        val seuil = seuil(pic)
        val dernierParle = niveaux.indexOfLast { it > seuil }
        if (dernierParle < 0) return 0
        // Quiet frames after the last loud one, minus the margin. For example, 100 frames give
        // 2000 - 250 = 1750 ms. A loud final frame gives -250, which returns 0.
        val final = (niveaux.size - 1 - dernierParle).toLong() * TRAME_MS - MARGE_MS
        return if (final >= GAIN_MIN_MS) min(final, COUPE_MAX_MS) else 0
    }

    /**
     * Attente (ms) avant de revérifier la position : au plus 60 s, en gardant
     * 1 s d'avance sur la fin estimée, et au moins 50 ms.
     */
    fun attenteMs(positionMs: Long, finMs: Long, vitesse: Float): Long {
        val restant = (finMs - positionMs).coerceAtLeast(0)
        // Converts remaining media time to wall-clock time. Speeds under 0.5 count as 0.5, so the
        // wait is at most double the remaining time. For example, 30 000 ms at 1.5x gives 20 000
        // ms.
        val echelle = (restant / vitesse.coerceAtLeast(0.5f)).toLong()
        // Long waits stop 1 s early and are capped at 60 s. Short ones wait the full remainder,
        // but never less than 50 ms.
        return if (echelle > 2_000) min(echelle - 1_000, 60_000L) else max(echelle, 50L)
    }

    /** La durée du fichier concorde-t-elle avec la fin décodée ? */
    fun dureeFiable(dureeMs: Long, finDecodeeMs: Long): Boolean =
        dureeMs > 0 && abs(dureeMs - finDecodeeMs) <= ECART_DUREE_MAX_MS

    /** La lecture a-t-elle atteint la coupe ? */
    fun arrive(positionMs: Long, finMs: Long): Boolean = positionMs >= finMs

    /**
     * Analyse d'un fichier entrant en flux : on ne garde que les niveaux par
     * trame, sans jamais détenir le PCM complet ; [resultat] rend les [max]
     * dernières trames.
     */
    class NiveauxEnFlux(private val canaux: Int, frequence: Int) {
        private val parTrame = canaux * (frequence * TRAME_MS / 1000)
        private var somme = 0.0
        private var dansTrame = 0
        private val niveaux = ArrayList<Double>()

        /**
         * Only the first n samples are read, so a reused buffer can be passed with its fill count.
         */
        fun ajouter(pcm: ShortArray, n: Int = pcm.size) {
            if (parTrame <= 0 || canaux <= 0) return
            for (i in 0 until n) {
                val x = pcm[i] / 32768.0
                somme += x * x
                // A frame can span two calls. A last incomplete frame is never added.
                if (++dansTrame == parTrame) {
                    niveaux.add(20.0 * log10(sqrt(somme / parTrame) + 1e-9))
                    somme = 0.0
                    dansTrame = 0
                }
            }
        }

        /** Les dernières trames (fin de fichier) : [FENETRE_MS] par défaut. */
        fun resultat(max: Int = (FENETRE_MS / TRAME_MS).toInt()): DoubleArray =
            niveaux.takeLast(max).toDoubleArray()
    }
}
