package fr.talraria.aceradios.coeur

/**
 * Les décrochages de la file : passé [seuil] décrochages dans la [fenetre], il n'y a plus à insister
 * et il faut basculer sur la radio.
 */
class SuiviDecrochages(private val seuil: Int = 3, private val fenetre: Double = 300.0) {
    private var horodatages = listOf<Double>()

    /** Les décrochages retenus dans la fenêtre. */
    val compte: Int get() = horodatages.size

    /** Noter ce décrochage et dire aussitôt s'il y a lieu de basculer. */
    fun noter(maintenant: Double): Boolean {
        // Prunes to the window first, then appends now, so this drop always counts toward the
        // threshold.
        horodatages = Coupures.dansLaFenetre(horodatages, maintenant, fenetre) + maintenant
        return Coupures.doitBasculer(horodatages, maintenant, seuil, fenetre)
    }

    /** La série repart de zéro. */
    fun remettreAZero() {
        horodatages = listOf()
    }
}
