/*
 * Closing page of the questionnaire. It tells the listener how to play a station, where the
 * checked radios went, and where to find the questions again. The cochees count only chooses the
 * wording of the middle text.
 */
package fr.talraria.aceradios.ui.demarrage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * L'écran d'après le questionnaire : indique à l'auditeur où retrouver les radios qu'il a
 * cochées, et où revoir les questions.
 */
@Composable
internal fun PageFin(cochees: Int) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Touchez une radio pour l'écouter.",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = when (cochees) {
                0 -> "Vos radios préférées se retrouveront à l'accueil : touchez le cœur d'une station pour l'ajouter à vos favoris."
                1 -> "Votre radio est dans vos favoris, à l'accueil."
                else -> "Vos $cochees radios sont dans vos favoris, à l'accueil."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        // This path matches the Settings entry built by EntreeQuestionsDemarrage.
        Text(
            text = "Ces questions restent disponibles dans Réglages › À propos › Revoir les questions de démarrage.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
