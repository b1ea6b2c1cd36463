/*
 * Supplies the fixed text of the footer's history link.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ListeTitresPrecedentsPiedLien() {
    Text(
        text = "Historique"
    )
}
