package fr.talraria.aceradios.coeur.condensation

/** Une plage à condenser, bornes en millisecondes. */
data class PlageACondenser(
    val debutMs: Long,
    val finMs: Long,
) {
    /**
     * This is negative if finMs precedes debutMs, since nothing orders the bounds.
     */
    val dureeMs get() = finMs - debutMs
}
