package fr.talraria.aceradios.coeur.condensation

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object AssemblageExtraits {

    /** Nombre de trames rendues par le plan. */
    fun tramesRendues(plan: PlanCondensation) =
        plan.n * plan.l + plan.f

    /**
     * Assemble les morceaux dans l'ordre, en remplaçant la couture brute par un
     * enchevêtré à puissance constante. [extrait] fournit, morceau par morceau,
     * les échantillons entrelacés.
     */
    fun assembler(plan: PlanCondensation, canaux: Int, extrait: (Int) -> FloatArray): FloatArray {
        val l = plan.l
        val f = plan.f

        // Courbes de l'enchevêtré : sinus² + cosinus² == 1, la puissance ne bouge pas.
        val entree = FloatArray(f) { sin((it + 0.5) / f * PI / 2).toFloat() }
        val sortie = FloatArray(f) { cos((it + 0.5) / f * PI / 2).toFloat() }
        val g = PlanCondensation.GAIN

        // Each piece adds l frames and the last piece adds its f-frame tail. For example, n=22,
        // l=2181 and f=288 give 48270 frames, times the channel count.
        val brut = FloatArray(tramesRendues(plan) * canaux)
        var queue: FloatArray? = null
        for (i in 0 until plan.n) {
            val morceau = extrait(i)
            val base = i * l * canaux
            for (t in 0 until l) {
                for (c in 0 until canaux) {
                    val s = t * canaux + c
                    val echantillon = morceau[s]
                    // With g=0.5 and f=4, the opening ramp gives 0.875, 0.75, 0.625 and then 0.5.
                    brut[base + t * canaux + c] = when {
                        // Début du premier morceau : rampe du plein volume vers le gain.
                        i == 0 && t < f -> echantillon * (-g * (t + 1f) / f + 1f)
                        // Frontière : enchevêtré, la puissance reste constante.
                        t < f && queue != null ->
                            g * (queue[s] * sortie[t] + echantillon * entree[t])
                        else -> echantillon * g
                    }
                }
            }
            // Frames l to l+f of this piece fade out under the next piece's first f frames. So
            // extrait must return at least (l+f)*canaux samples.
            queue = morceau.copyOfRange(l * canaux, (l + f) * canaux)
        }
        // Queue du dernier morceau, jusqu'au silence.
        val q = queue
        if (q != null) {
            for (t in 0 until f) {
                for (c in 0 until canaux) {
                    brut[plan.n * l * canaux + t * canaux + c] =
                        q[t * canaux + c] * g * sortie[t]
                }
            }
        }
        return brut
    }
}
