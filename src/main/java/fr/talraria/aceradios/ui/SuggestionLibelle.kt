/*
 * Shows one suggestion as a text label of at most two lines.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.talraria.aceradios.coeur.extraits.SuggestionExtrait

internal class SuggestionLibelle(
    private val suggestion: SuggestionExtrait
) {
    @Composable
    operator fun invoke() {
        // A score of 87 appends " 87 %"; a null score adds nothing after the source.
        Text(
            "${suggestion.libelle} · ${suggestion.source}${suggestion.score?.let { " $it %" } ?: ""}",
            maxLines = 2
        )
    }
}
