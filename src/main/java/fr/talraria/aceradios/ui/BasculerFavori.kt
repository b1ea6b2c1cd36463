/*
 * Wraps modele.basculerFavori for one changed station's id as a no-argument callback.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.StationChangee

internal class BasculerFavori(
    private val modele: RadiosViewModel,
    private val s: StationChangee,
) : () -> Unit {
    override fun invoke() {
        modele.basculerFavori(s.id)
    }
}
