/*
 * Holds the programme catalogue and looks programmes up by id through a map built on the first
 * call to emission.
 */
package fr.talraria.aceradios.coeur.emissions

/** Le catalogue des émissions : sa date de mise à jour [maj] et ses émissions. */
data class CatalogueEmissions(val maj: String, val emissions: List<Emission>) {
    /**
     * If two programmes share an id, associateBy keeps the last one.
     */
    private val parId by lazy { emissions.associateBy { it.id } }

    fun emission(id: String): Emission? = parId[id]
}
