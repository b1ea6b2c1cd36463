/*
 * Decides at launch whether to show the first-run flow, from Demarrage.decider and the stored
 * flag, and records completion through that flag.
 */
package fr.talraria.aceradios.coeur

/**
 * Ouverture du parcours de démarrage selon [Demarrage.decider] : le [drapeau] retient qu'il est
 * fait, [situation] donne le contenu déjà présent. Pur : les préférences sont derrière le drapeau.
 */
class ControleurDemarrage(
    private val drapeau: DrapeauDemarrage,
    private val situation: () -> SituationDemarrage,
) {
    /** Vrai si le parcours s'ouvre ; une app qui a déjà des données le marque fait sans l'ouvrir. */
    fun aOuverture(): Boolean = when (Demarrage.decider(situation(), drapeau.fait)) {
        DecisionDemarrage.AFFICHER -> true
        // The flag is set as a side effect, so the next call passes fait = true to decider.
        DecisionDemarrage.MARQUER_FAIT -> { drapeau.fait = true; false }
        DecisionDemarrage.RIEN -> false
    }

    /** Le parcours est fini : il ne s'ouvrira plus de lui-même. */
    fun terminer() { drapeau.fait = true }
}
