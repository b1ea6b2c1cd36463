/*
 * Draws one assist chip per suggestion for an extract line inside a flow row. Clicking a chip
 * launches ValiderSuggestion on the app's coroutine scope, so the click handler returns without
 * waiting for that work.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.AssistChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.extraits.Extrait
import fr.talraria.aceradios.coeur.extraits.SuggestionExtrait
import kotlinx.coroutines.launch

/**
 * « Vouliez-vous dire » : puces d'une ligne d'extrait (composable interne).
 *
 * Chaque puce applique sa suggestion au clic, dans [RadiosApp.portee].
 */
internal class SuggestionsChips(
    private val suggestions: List<SuggestionExtrait>,
    private val app: RadiosApp,
    private val extrait: Extrait,
) {
    @Composable
    operator fun invoke(flow: FlowRowScope) {
        for (suggestion in suggestions) {
            // Keyed on app, extract and suggestion, remember reuses the same click lambda across
            // recompositions and builds a new one only when one of them changes.
            val appliquer =
                remember(app, extrait, suggestion) {
                    {
                        app.portee.launch { ValiderSuggestion(app, extrait, suggestion)() }
                        Unit
                    }
                }
            AssistChip(
                onClick = appliquer,
                label = { SuggestionLibelle(suggestion)() },
            )
        }
    }
}
