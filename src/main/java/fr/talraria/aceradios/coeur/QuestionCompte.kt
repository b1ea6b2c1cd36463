package fr.talraria.aceradios.coeur

/** Enchaînement des étapes de démarrage autour de la question du compte. */
object QuestionCompte {

    const val EN_SAVOIR_PLUS =
        "Un compte relie vos appareils : il synchronise vos favoris, vos titres aimés, vos podcasts " +
            "suivis et vos réglages. Écouter n'exige jamais de compte. " +
            "Le suivi d'un appareil à l'autre pourra devenir un abonnement ; l'offre n'est pas ouverte " +
            "et vous serez prévenu avant tout changement. " +
            "On ne fait jamais payer l'accès à un podcast."

    /** L'étape d'enrôlement est sautée quand l'appareil est déjà enrôlé. */
    fun suivante(e: EtapeDemarrage, enrole: Boolean): EtapeDemarrage? =
        e.suivante()?.let { if (it == EtapeDemarrage.ENROLEMENT && !aPoser(enrole)) it.suivante() else it }

    /**
     * Mirrors suivante, so going back from the step after ENROLEMENT skips it too. Only that one
     * step is ever skipped, in either direction.
     */
    fun precedente(e: EtapeDemarrage, enrole: Boolean): EtapeDemarrage? =
        e.precedente()?.let { if (it == EtapeDemarrage.ENROLEMENT && !aPoser(enrole)) it.precedente() else it }

    /** La question du compte ne se pose qu'à un appareil non enrôlé. */
    fun aPoser(enrole: Boolean): Boolean = !enrole
}
