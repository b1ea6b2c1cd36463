package fr.talraria.aceradios.coeur.condensation

import kotlin.math.roundToInt

/**
 * Arithmétique du montage d'un couloir long : on garde le son d'origine et on
 * n'en retient qu'une poignée de fenêtres, réparties uniformément.
 */
class PlanCondensation private constructor(
    val duree: Int,
    /** Morceaux retenus. Toujours ≥ 1. */
    val n: Int,
    /** Trames par morceau. */
    val l: Int,
    /** Trames d'enchevêtré entre deux morceaux. */
    val f: Int,
    /** Espacement entre deux morceaux, en trames. */
    val pas: Int,
) {
    val sortie: Int get() = n * l

    fun debutExtrait(k: Int): Int = k * pas

    companion object {
        /** Durée minimale d'un couloir condensable. */
        const val DUREE_MIN_MS: Long = 2_000

        /** Plancher de la sortie. */
        const val PLANCHER_MS: Long = 300

        const val FONDU_MS: Long = 6
        const val EXTRAIT_MS: Long = 45
        const val RAPPORT = 60
        const val GAIN = 0.5f

        /** Sortie voulue pour un couloir de cette durée. */
        fun sortieMs(dureeMs: Long): Long =
            minOf(dureeMs, maxOf(PLANCHER_MS, dureeMs / RAPPORT))

        /** Le plan du montage, ou null s'il n'a pas lieu d'être. */
        fun pour(dureeTrames: Int, frequence: Int): PlanCondensation? {
            // The product is computed as a Long so it cannot overflow an Int. Anything under 2 s
            // at this frequency is rejected.
            if (dureeTrames * 1000L < DUREE_MIN_MS * frequence) return null
            // For example, at 48000 Hz the floor is 14400 frames. A 60 s couloir (2880000 frames)
            // yields 48000.
            val sortie = maxOf(PLANCHER_MS * frequence / 1000,
                (dureeTrames / RAPPORT).toLong()).toInt()
            // At least 2 frames, and 288 at 48000 Hz.
            val fondu = maxOf(2, (FONDU_MS * frequence / 1000).toInt())
            // This targets 45 ms pieces. For example, 48000 / 2160 rounds to 22 pieces of 2181
            // frames each, with a pas of 130909.
            var extraits = maxOf(1,
                (sortie / (EXTRAIT_MS * frequence / 1000.0)).roundToInt()
            )
            var longueur = sortie / extraits
            // Moins de morceaux tant qu'un morceau et son fondu ne tiennent pas dans le pas.
            while (extraits > 1 && dureeTrames / extraits < longueur + fondu) {
                extraits--
                longueur = sortie / extraits
            }
            val pas = dureeTrames / extraits
            // A piece plus its tail must end before the next piece begins, and a piece must be
            // longer than its crossfade.
            if (pas < longueur + fondu || longueur <= fondu) return null
            return PlanCondensation(dureeTrames, extraits, longueur, fondu, pas)
        }

        fun condensable(dureeMs: Long): Boolean = dureeMs >= DUREE_MIN_MS
    }
}
