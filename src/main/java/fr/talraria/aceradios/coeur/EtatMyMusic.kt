/*
 * Models the hook-up with acé myMusic as three states, each holding a user-facing message and
 * whether asking for access is offered. The companion's de derives the state from two booleans.
 * refusPour turns a state that is not ready into a refusal sentence ending with the caller's
 * purpose, and pret tests for the ready case.
 */
package fr.talraria.aceradios.coeur

/** État de l'accroche avec acé myMusic : absent, installé sans accord, ou prêt. */
enum class EtatMyMusic(val message: String, val peutDemander: Boolean) {
    ABSENT(
        message = "Aucun lecteur musical (acé myMusic) n'est installé : pendant une coupure, la radio joue la boucle libre de droits.",
        peutDemander = false,
    ),
    SANS_ACCORD(
        message = "acé myMusic est installé, mais vous ne lui avez pas encore permis de recevoir des listes de titres de la radio.",
        peutDemander = true,
    ),
    PRET(
        message = "acé myMusic joue vos titres pendant les coupures, « Chez moi » et la playlist proche ; la radio revient en fondu avec le direct.",
        peutDemander = false,
    );

    val pret: Boolean get() = this == PRET

    /** Motif de refus complété par [but], null si l'accroche est prête. */
    fun refusPour(but: String): String? = when (this) {
        ABSENT -> "Installez acé myMusic, ou un autre lecteur musical, $but."
        SANS_ACCORD -> "Autorisez acé webRadio à envoyer des listes à acé myMusic $but."
        PRET -> null
    }

    companion object {
        /**
         * Presence is checked before permission, so de(false, true) still gives ABSENT.
         */
        fun de(recepteurPresent: Boolean, permissionAccordee: Boolean): EtatMyMusic = when {
            !recepteurPresent -> ABSENT
            !permissionAccordee -> SANS_ACCORD
            else -> PRET
        }
    }
}
