/*
 * Wraps the drawer's navigation content in a modal drawer sheet fixed at 300 dp wide.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.Catalogue

import kotlinx.coroutines.CoroutineScope

@Composable
fun contenuTiroir(
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    portee: CoroutineScope,
    tiroir: DrawerState,
) = ModalDrawerSheet(modifier = Modifier.width(300.dp)) {
    // Runs inside the sheet's column scope, which the ColumnScope receiver of ContenuTiroir
    // requires.
    ContenuTiroir(modele, catalogue, portee, tiroir)
}
