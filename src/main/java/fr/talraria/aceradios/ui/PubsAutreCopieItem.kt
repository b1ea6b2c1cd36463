/*
 * Renders one list row whose text describes the ads in another copy, built from a count held in
 * Compose state.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import fr.talraria.aceradios.coeur.emissions.CopieAnalysee

// Ligne discrète (teinte tertiaire) : message sur les pubs d'une autre copie.
internal class PubsAutreCopieItem(
    private val pubsAutreCopie: State<Int>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading pubsAutreCopie.value inside the composable makes this row recompose whenever
        // that count changes.
        val messageAutreCopie = CopieAnalysee.messageAutreCopie(pubsAutreCopie.value)
        // The test tag lets UI tests find this row.
        Text(
            text = messageAutreCopie,
            modifier = Modifier.testTag("pubs-autre-copie"),
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
