package fr.talraria.aceradios.coeur

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Promotion de la piste préchargée : attendre qu'elle soit prête, puis faire un fondu,
 * ou couper de force une fois l'attente maximale dépassée.
 */
object PromotionPrecharge {

    /** Durée du fondu. */
    const val FONDU_MS: Long = 1_000L

    /** Au-delà, on coupe de force. */
    const val ATTENTE_MAX_MS: Long = 6_000L

    enum class Etape { ATTENDRE, FONDU, COUPER }

    /** Décide quoi faire à chaque tick, selon que la piste est prête et le temps d'attente écoulé. */
    fun etape(pret: Boolean, attenteMs: Long): Etape =
        if (pret) Etape.FONDU
        else if (attenteMs >= ATTENTE_MAX_MS) Etape.COUPER
        else Etape.ATTENDRE

    /** Gains (sortant, entrant) d'un fondu à puissance constante selon la progression [t] ∈ [0,1]. */
    fun gains(t: Double): Pair<Double, Double> {
        // Clamping keeps out-of-range progress at the end gains rather than past them.
        val x = t.coerceIn(0.0, 1.0) * PI / 2
        // Since cos² + sin² = 1, total power stays constant; at t = 0.5 both gains are about
        // 0.707.
        return cos(x) to sin(x)
    }
}
