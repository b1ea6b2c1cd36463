/*
 * Two stateless Compose bars for an emissions screen. One shows how many emissions are selected
 * and offers to group them or cancel. The other presents a proposed GroupeEmissions and offers to
 * create it or ignore it. The caller supplies the count or the group and handles each callback,
 * and test tags on the containers and buttons let UI tests find them.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.emissions.GroupeEmissions

/**
 * Renders the selection count and forwards regrouper and annuler to the buttons unchanged, with no
 * state of its own.
 */
@Composable
fun BarreSelection(
    nombre: Int,
    regrouper: () -> Unit,
    annuler: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag("barre-selection"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = if (nombre == 1) "1 émission choisie" else "$nombre émissions choisies",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
        // Un groupe demande au moins deux émissions.
        Button(
            onClick = regrouper,
            enabled = nombre >= 2,
            modifier = Modifier.testTag("selection-regrouper"),
        ) { Text("Regrouper") }
        TextButton(
            onClick = annuler,
            modifier = Modifier.testTag("selection-annuler"),
        ) { Text("Annuler") }
    }
}

/**
 * Shows the group's name and member count from g, and passes adopter and decliner straight to the
 * two buttons.
 */
@Composable
fun BandeauJournauxProposes(
    g: GroupeEmissions,
    adopter: () -> Unit,
    decliner: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("journaux-proposes"),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "Proposé : « ${g.nom} »",
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = "Ces ${g.membres.size} journaux se jouent déjà comme un seul : " +
                    "le plus récent. En faire un groupe permet d'en changer la liste et le mode.",
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(
                    onClick = adopter,
                    modifier = Modifier.testTag("journaux-adopter"),
                ) { Text("Créer le groupe") }
                TextButton(
                    onClick = decliner,
                    modifier = Modifier.testTag("journaux-decliner"),
                ) { Text("Ignorer") }
            }
        }
    }
}
