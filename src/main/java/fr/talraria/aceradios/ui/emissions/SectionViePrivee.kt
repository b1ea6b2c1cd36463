/*
 * Renders a privacy disclosure card for one ViePrivee value. It shows a fixed heading, then one
 * bulleted line for each entry from lignes(), then an optional smaller note from verifie().
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.emissions.ViePrivee

/**
 * Encart de divulgation de la vie privée : affiche les lignes fournies par [ViePrivee]
 * et, lorsqu'elle existe, la mention de vérification.
 */
@Composable
fun SectionViePrivee(v: ViePrivee, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, and full width and the tag are added after it, so UI
    // tests can always find the card as fiche-vie-privee.
    OutlinedCard(modifier = modifier.fillMaxWidth().testTag("fiche-vie-privee")) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "Ce que l'éditeur voit quand vous écoutez",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // Entries appear in the order lignes() returns them; if it returns none, only the
            // heading and the optional note are shown.
            for (ligne in v.lignes()) {
                Text(text = "• $ligne", style = MaterialTheme.typography.bodySmall)
            }
            // When verifie() returns null, no child is added, so spacedBy leaves no trailing gap.
            v.verifie()?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
