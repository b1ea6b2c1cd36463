package fr.talraria.aceradios.coeur.emissions

import java.util.Locale

/**
 * Les vitesses de lecture proposées pour une émission (podcast).
 */
public object VitessesEmission {
    /** Intervalle proposé (le réglage s'y clampe). */
    public const val MIN: Double = 0.8
    public const val MAX: Double = 2.0

    /** Vitesse normale. */
    public const val NORMALE: Double = 1.0

    /**
     * Valeurs proposées sur l'intervalle, par ordre croissant.
     */
    public val PROPOSEES: List<Double> = listOf(0.8, 0.9, 1.0, 1.1, 1.25, 1.5, 1.75, 2.0)

    /** Clamp une vitesse à l'intervalle proposé, arrondie au pas de 0,05 ; NaN/∞ tombent sur 1×. */
    public fun regler(v: Double): Double {
        if (v.isNaN() || v.isInfinite()) return NORMALE
        // Clamped before rounding to the nearest 0.05: 1.23 × 20 = 24.6 → 25 → 1.25; 3.0 gives
        // 2.0.
        return Math.round(v.coerceIn(MIN, MAX) * 20) / 20.0
    }

    /**
     * Le libellé affiché : « 1,25× », « 1× », « 0,8× ».
     */
    public fun libelle(v: Double): String {
        val r = regler(v)
        // Whole values drop decimals (1.0 → « 1× »); others keep two, lose trailing zeros and take
        // a comma: 0.8 → « 0,8× ».
        val s = if (r == Math.rint(r)) r.toInt().toString()
        else "%.2f".format(Locale.ROOT, r).trimEnd('0').replace('.', ',')
        return "$s×"
    }
}
