package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * État de liste vide, selon ce qui a mis la liste à vide : une recherche qui ne renvoie rien, des
 * favoris encore vides, ou un autre filtre sans radio.
 */
@Composable
fun ListeVide(
    rechercheVide: Boolean,
    groupe: String,
    choisir: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Branch order matters: an empty search wins even on the "favoris" group, so the search
        // message shows first.
        when {
            rechercheVide -> {
                Text("Aucune radio ne correspond à la recherche.")
                BoutonTrouverMaRadio()
            }

            groupe == "favoris" -> {
                Text("Pas encore de favori.", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Touchez ♡ sur une radio pour la garder ici.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Switches the filter to "tout" through choisir; this is the only way out offered
                // from empty favourites.
                OutlinedButton(
                    onClick = { choisir("tout") },
                    modifier = Modifier.testTag("favoris-vide-toutes"),
                ) { Text("Voir toutes les radios") }
            }

            else -> {
                // Any other group gets a message only, with no action.
                Text("Aucune radio dans ce filtre.")
            }
        }
    }
}

/** Bouton menant à l'écran de recherche d'une radio. */
@Composable
fun BoutonTrouverMaRadio() {
    // The test tag lets UI tests find this button.
    OutlinedButton(
        onClick = { Navigation.ouvrir(Destination.de(Ecran.TROUVER_RADIO)) },
        modifier = Modifier.testTag("recherche-trouver-radio"),
    ) { Text("Trouver ma radio") }
}
