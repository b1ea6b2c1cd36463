package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission

/** Le bilan de la préparation d'une émission : l'épisode à jouer, ou le refus. */
sealed interface PreparationEmission {
    /** Prête : [a] est l'épisode à jouer. */
    data class Pret(val a: EpisodeAJouer) : PreparationEmission

    /**
     * Refusée : [raison] donne le motif du refus, [emission] la fiche concernée quand elle est
     * connue.
     */
    data class Refus(val raison: RefusEmission, val emission: Emission? = null) : PreparationEmission
}
