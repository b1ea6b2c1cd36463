package fr.talraria.aceradios.coeur

/**
 * Décision du calque de découverte du premier lancement : pure (aucun Android) pour être décidée
 * à part de son rendu.
 */
object Demarrage {

    /**
     * Que faire ? Afficher le calque, le marquer vu sans l'afficher, ou rien.
     *
     * @param fait le calque a déjà été vu : on ne le réaffiche pas.
     * @param situation faits observables au premier rendu.
     */
    fun decider(situation: SituationDemarrage, fait: Boolean): DecisionDemarrage = when {
        // Checked first: once seen, nothing happens, even when data exists.
        fait -> DecisionDemarrage.RIEN
        // Existing data marks it seen without showing it.
        situation.aDesDonnees -> DecisionDemarrage.MARQUER_FAIT
        else -> DecisionDemarrage.AFFICHER
    }
}
