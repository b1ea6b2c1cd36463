/*
 * Draws a station card's row of icon buttons from a list of ActionIcone, a lamp icon that appears
 * only while EcranAllumeEtat reports the screen kept on, and the plain name text used for menu
 * entries.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Station

/** Rangée d'actions en icônes de la carte de station ; une action [ActionIcone.separee] s'écarte des autres. */
@Composable
fun RangeeActions(actions: List<ActionIcone>, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Actions are drawn in list order; a separated one gets a 12 dp gap before it, even when
        // it comes first.
        actions.forEach { a ->
            if (a.separee) Spacer(Modifier.width(12.dp))
            IconButton(onClick = a.onClick, enabled = a.actif) {
                // A null teinte falls back to the surrounding content colour, so only actions that
                // ask for a tint stand out.
                Icon(a.icone, a.libelle, tint = a.teinte ?: LocalContentColor.current)
            }
        }
    }
}

/** Témoin « écran maintenu allumé » ([EcranAllumeEtat]) ; rien tant qu'il ne l'est pas. */
@Composable
fun IconeEcranAllume() {
    // Collection follows the lifecycle, so the indicator only tracks the flow while the screen is
    // at least started.
    val actif by EcranAllumeEtat.actif.collectAsStateWithLifecycle()
    if (actif) Icon(Icons.Filled.LightMode, "Écran maintenu allumé", tint = MaterialTheme.colorScheme.primary)
}

/** Nom d'une station dans un menu. */
@Composable
fun StationItemText(station: Station) = Text(station.nom)
