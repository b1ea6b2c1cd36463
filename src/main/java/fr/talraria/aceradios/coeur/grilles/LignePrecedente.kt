package fr.talraria.aceradios.coeur.grilles

import fr.talraria.aceradios.coeur.HistoriqueLisible
import fr.talraria.aceradios.coeur.LigneHistorique

/**
 * Ligne « Précédemment » : soit un titre reconnu, soit un groupe de titres non reconnus,
 * soit une émission écoutée.
 */
sealed class LignePrecedente {
    /** Un titre reconnu. */
    data class Titre(val ligne: LigneHistorique) : LignePrecedente()

    /** Un groupe de titres non reconnus. */
    data class NonReconnus(val groupe: HistoriqueLisible.Element.NonReconnus) : LignePrecedente()

    /** Une émission écoutée. */
    data class Emission(val emission: EmissionEcoutee) : LignePrecedente()

    /**
     * For a group of unrecognised titles, the group's end time is returned as its start.
     */
    val debut: Long?
        get() = when (this) {
            is Titre -> ligne.debut
            is NonReconnus -> groupe.fin
            is Emission -> emission.debut
        }

    companion object {
        /**
         * Never produces an Emission line; the input's order and count are kept.
         */
        fun depuis(elements: List<HistoriqueLisible.Element>): List<LignePrecedente> =
            elements.map { el ->
                when (el) {
                    is HistoriqueLisible.Element.Titre -> Titre(el.ligne)
                    is HistoriqueLisible.Element.NonReconnus -> NonReconnus(el)
                }
            }
    }
}
