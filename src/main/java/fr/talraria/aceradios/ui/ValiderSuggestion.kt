/*
 * Sends a chosen suggestion to recognition validation; callers must invoke it from a coroutine.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.extraits.Extrait
import fr.talraria.aceradios.coeur.extraits.SuggestionExtrait

internal class ValiderSuggestion(
    private val app: RadiosApp,
    private val extrait: Extrait,
    private val suggestion: SuggestionExtrait
) {
    suspend operator fun invoke() {
        // Only the artist and title are passed on; the label and score are not.
        app.reconnaissanceExtraits.valider(extrait, suggestion.artiste, suggestion.titre)
    }
}
