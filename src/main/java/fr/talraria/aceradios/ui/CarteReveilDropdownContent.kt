/*
 * Renders the alarm-station dropdown: one entry that clears the station, then one per favourite
 * the catalogue can resolve. Each click closes the menu through the shared menu state and passes
 * carteReveilChanger a copy of the current setting in which only stationId differs.
 */
package fr.talraria.aceradios.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.reveil.ReglageReveil

// Dropdown entries for the alarm station: "none" followed by each favourite station known to the catalogue.
@Composable
internal fun ColumnScope.CarteReveilDropdownContent(
    context: Context,
    menu: MutableState<Boolean>,
    reglage: MutableState<ReglageReveil>,
    exacte: MutableState<Boolean>,
    favoris: State<Set<String>>,
    catalogue: Catalogue?,
) {
    // The clearing entry keeps every other field of the current setting and blanks only the
    // station id.
    DropdownMenuItem(
        text = { Text("Aucune") },
        onClick = {
            menu.value = false
            carteReveilChanger(
                context, reglage, exacte, reglage.value.copy(stationId = "")
            )
        },
    )

    // Favourite ids the catalogue cannot resolve are dropped. With a null catalogue the list is
    // empty, so only the clearing entry appears. Entries follow the favourites set's iteration
    // order.
    val stations: List<Station> =
        favoris.value.mapNotNull { catalogue?.station(it) }
    stations.forEach { station ->
        DropdownMenuItem(
            text = { StationItemText(station = station) },
            onClick = {
                menu.value = false
                carteReveilChanger(
                    context,
                    reglage,
                    exacte,
                    reglage.value.copy(stationId = station.id)
                )
            },
        )
    }
}
