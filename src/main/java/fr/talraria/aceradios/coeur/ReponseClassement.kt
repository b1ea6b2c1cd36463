/*
 * Ranking answer for one period, with top and new-entry cards whose cited stations are resolved
 * through station.
 */
package fr.talraria.aceradios.coeur

data class ReponseClassement(
    val periode: String,
    val calculeLe: String?,
    val couverture: CouvertureClassement,
    val top: List<CarteClassement>,
    val nouveautes: List<CarteClassement>,
    /** Stations indexées par identifiant, voir [station]. */
    val stations: Map<String, StationCitee>,
) {
    /**
     * Null or unknown ids both give null.
     */
    fun station(id: String?): StationCitee? = id?.let(stations::get)
}
