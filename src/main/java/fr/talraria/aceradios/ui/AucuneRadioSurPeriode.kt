/*
 * Shows the empty-period message, choosing the "added" wording when onglet holds 0 and the
 * "disappeared" wording for any other value.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun LazyGridItemScope.AucuneRadioSurPeriode(onglet: MutableIntState) {
    Text(
        if (onglet.intValue == 0) "Aucune radio ajoutée sur cette période."
        else "Aucune radio disparue sur cette période.",
    )
}
