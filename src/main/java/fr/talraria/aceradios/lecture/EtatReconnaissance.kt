package fr.talraria.aceradios.lecture

/**
 * État de la reconnaissance.
 *
 * stationId : radio concernée.
 * phase : étape courante.
 * message : libellé pour l'UI.
 */
data class EtatReconnaissance(
    val stationId: String,
    val phase: fr.talraria.aceradios.lecture.Phase,
    val message: String,
) {
    /**
     * Declaration order fixes each ordinal; inserting a phase shifts those after it.
     */
    enum class Phase {
        FOLLOW_INIT,
        FOLLOW_ACTIF,
        COOLDOWN,
        SCAN_PERIODIQUE,
    }
}
