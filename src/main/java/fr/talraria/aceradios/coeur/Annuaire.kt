package fr.talraria.aceradios.coeur

/**
 * L'annuaire des stations, avec sa date de génération et sa source.
 */
data class Annuaire(
    val genereLe: String?,
    val source: String?,
    val stations: List<StationIcecast>,
)
