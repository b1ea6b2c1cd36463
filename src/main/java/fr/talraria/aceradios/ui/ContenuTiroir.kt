/*
 * Fills the modal drawer with the navigation panel, showing the station count, which is 0 before
 * the catalogue loads. Its after-action closes the drawer in a coroutine launched on portee, since
 * closing suspends.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable

import fr.talraria.aceradios.coeur.Catalogue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.ContenuTiroir(
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    portee: CoroutineScope,
    tiroir: DrawerState,
) = PanneauNavigation(
    modele = modele,
    nbRadios = catalogue?.stations?.size ?: 0,
    apres = { portee.launch { fermerTiroirPanneau(tiroir) } },
)
