package fr.talraria.aceradios.coeur

import kotlinx.serialization.Serializable

/**
 * Différence entre deux catalogues sur la fenêtre [depuis] – [jusqua].
 *
 *  - [referenceLe] : date du catalogue de référence utilisé pour la comparaison, si connue.
 *  - [ajoutees] : stations apparues dans le catalogue.
 *  - [disparues] : stations absentes du catalogue.
 *  - [revenues] : stations de nouveau présentes dans le catalogue.
 */
@Serializable
data class ChangementsCatalogue(
    val depuis: Long,
    val jusqua: Long,
    val referenceLe: Long?,
    val ajoutees: List<StationChangee>,
    val disparues: List<StationChangee>,
    val revenues: List<StationChangee>,
)
