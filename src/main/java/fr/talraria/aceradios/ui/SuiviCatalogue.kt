/*
 * Shows a note on where change tracking starts: the formatted referenceLe date when it is present,
 * otherwise a message that no change log exists yet, in the theme's muted small body style.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import fr.talraria.aceradios.coeur.ChangementsCatalogue
import fr.talraria.aceradios.coeur.emissions.FicheEmission

@Composable
internal fun LazyGridItemScope.SuiviCatalogue(catalogue: ChangementsCatalogue) {
    Text(
        catalogue.referenceLe
            ?.let { "Suivi du catalogue commencé le ${FicheEmission.date(it)} : rien n'est connu avant." }
            ?: "Le site n'a pas encore de journal des changements.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
