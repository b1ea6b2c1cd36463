package fr.talraria.aceradios.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.donnees.JournalPlantages

/** « Plantages » : les dernières traces notées par [JournalPlantages], à copier ou effacer. */
@Composable
fun CartePlantages() {
    val context = LocalContext.current
    var traces by remember { mutableStateOf(JournalPlantages.toutes(context)) }
    Carte("Plantages") {
        if (traces.isEmpty()) {
            Text("Aucun plantage noté.", style = MaterialTheme.typography.bodySmall)
        }
        traces.forEach { trace ->
            SelectionContainer {
                Text(
                    trace.take(2000),
                    modifier = Modifier.testTag("plantage-trace"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        ?.setPrimaryClip(ClipData.newPlainText("Plantages", traces.joinToString("\n\n---\n\n")))
                },
                enabled = traces.isNotEmpty(),
            ) { Text("Copier") }
            TextButton(
                onClick = {
                    JournalPlantages.effacer(context)
                    traces = JournalPlantages.toutes(context)
                },
                enabled = traces.isNotEmpty(),
            ) { Text("Effacer") }
        }
    }
}
