/*
 * Lists the offered playback speeds for one followed emission as chips and reads the current one
 * from the follows flow; a tap writes the new speed through suivisEmissions, and the flow's update
 * moves the check mark. DialogueVitesse simply hosts these chips in a dialog.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.emissions.VitessesEmission
import fr.talraria.aceradios.radios

/**
 * Les vitesses proposées pour une émission suivie, en puces ; la vitesse de son suivi est cochée
 * et un appui la change.
 */
@Composable
fun PucesVitesse(emission: String) {
    val radios = LocalContext.current.radios
    val suivis by radios.suivisEmissions.suivis.collectAsStateWithLifecycle()
    // An emission missing from the follows shows NORMALE as checked.
    val actuelle = suivis.firstOrNull { it.id == emission }?.vitesse ?: VitessesEmission.NORMALE
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // If the stored speed is not among PROPOSEES, no chip is checked.
        VitessesEmission.PROPOSEES.forEach { v ->
            FilterChip(
                selected = v == actuelle,
                onClick = { radios.suivisEmissions.changerVitesse(emission, v) },
                label = { Text(VitessesEmission.libelle(v)) },
                modifier = Modifier.testTag("vitesse-$v"),
            )
        }
    }
}

/** Le dialogue de la vitesse de lecture d'une émission. */
@Composable
fun DialogueVitesse(emission: String, nom: String, onFermer: () -> Unit) {
    // Both dismissal and the button only close; each chip tap has already saved its speed.
    AlertDialog(
        onDismissRequest = onFermer,
        confirmButton = { TextButton(onClick = onFermer, modifier = Modifier.testTag("vitesse-fermer")) { Text("Fermer") } },
        title = { Text(nom) },
        text = { PucesVitesse(emission) },
    )
}
