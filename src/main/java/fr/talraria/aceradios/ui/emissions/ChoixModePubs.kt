/*
 * Shows one filter chip per ModePubs value, bound to the emission settings' pubsMode flow; tapping
 * a chip asks the settings to change the mode, and the checked chip follows the flow's next value.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.emissions.ModePubs
import fr.talraria.aceradios.radios

/** Le choix, pour toutes les émissions, de ce qu'on fait des pubs détectées. */
@Composable
fun ChoixModePubs() {
    val reglages = LocalContext.current.radios.emissions.reglages
    // The checked chip comes only from the flow, so it moves once the settings publish the new
    // mode.
    val mode by reglages.pubsMode.collectAsStateWithLifecycle()
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Les pubs détectées", style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips appear in the enum's declaration order; each test tag is built from the mode's
            // code.
            ModePubs.entries.forEach { m ->
                FilterChip(
                    selected = m == mode,
                    onClick = { reglages.changerPubsMode(m) },
                    label = {
                        Text(
                            when (m) {
                                // The when has no else branch, so a new ModePubs value will not
                                // compile until it gets a label.
                                ModePubs.CONDENSER -> "Condenser"
                                ModePubs.SAUTER -> "Sauter"
                                ModePubs.RIEN -> "Laisser"
                            },
                        )
                    },
                    modifier = Modifier.testTag("pubs-mode-${m.code}"),
                )
            }
        }
    }
}
