/*
 * Renders one ranking grid cell by resolving the card at an index against the official catalogue
 * and the response's cited stations, then passing both to CarteClassementUi with remembered like
 * and launch handlers. The name prefers the official station; the artwork prefers the card's own
 * image, then the cited logo.
 */
package fr.talraria.aceradios.ui.classement

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import fr.talraria.aceradios.coeur.CarteClassement
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.ReponseClassement
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.StationCitee
import fr.talraria.aceradios.ui.RadiosViewModel
import fr.talraria.aceradios.ui.Selection
import fr.talraria.aceradios.ui.Telecommande

/** Une carte du classement, résolue sur le catalogue officiel ou citée. */
internal class ListeClassementItem(
    private val items: List<CarteClassement>,
    private val rep: ReponseClassement,
    private val cle: (CarteClassement) -> String,
    private val clesAimees: Set<String>,
    private val modele: RadiosViewModel,
    private val telecommande: Telecommande,
    private val selection: Selection,
    private val catalogue: Catalogue?,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws when the index is out of range, so the grid's item count must match
        // items.
        val c = items[index]
        // Résout sur le catalogue officiel ou sur la station citée embarquée,
        // selon la correspondance propre à cet item.
        val stationOfficielle: Station? = c.station?.let { catalogue?.station(it) }
        val station: StationCitee? = rep.station(c.station)
        val k = cle(c)
        // Keying on both resolved stations rebuilds the handler when either resolution changes,
        // not only when the card does.
        val onAime = remember(modele, c, stationOfficielle, station) {
            ActionStationClassement(modele, c, stationOfficielle, station)
        }
        // Only the official station is passed, so a card matched solely to a cited station gets a
        // null official station here.
        val onLancer = remember(stationOfficielle, telecommande, modele) {
            CommandeClassement(stationOfficielle, telecommande, modele)
        }
        CarteClassementUi(
            carte = c,
            nom = stationOfficielle?.nom ?: station?.nom,
            pochette = c.pochette ?: station?.logo ?: stationOfficielle?.logo,
            aime = k in clesAimees,
            onAime = onAime,
            onLancer = onLancer,
            selection = selection,
        )
    }
}
