/*
 * Shows the given text as a full-width card in the theme's tertiary container colours, forming a
 * small banner inside a list.
 */
package fr.talraria.aceradios.ui.classement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Marquage discret d'une liste partielle.
 */
@Composable
fun BandeauClassement(texte: String) {
    // The test tag lets UI tests find this banner by the string "bandeau-partiel", so renaming it
    // breaks those lookups.
    Card(
        Modifier.fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("bandeau-partiel"),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        ),
    ) {
        // The onTertiaryContainer text colour is the theme's match for the card's container
        // colour, which keeps the two readable together.
        Text(
            text = texte,
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
