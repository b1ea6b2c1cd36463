package fr.talraria.aceradios.coeur

data class EtatAttente(
    val raison: RaisonAttente?,
    val radioMuette: Boolean,
    val son: Boolean,
    val finPubMs: Long?,
    val attenuee: Boolean = false,
    val accroche: Boolean = false,
) {
    /** Une attente est en cours dès qu'une raison est connue. */
    val actif get() = raison != null

    companion object {
        /**
         * Idle state: no raison, so actif is false, and every flag is off.
         */
        val REPOS = EtatAttente(null, false, false, null)
    }
}
