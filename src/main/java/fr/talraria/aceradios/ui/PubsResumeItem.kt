package fr.talraria.aceradios.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import fr.talraria.aceradios.coeur.emissions.PlagePub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Résumé des sections de pub de l'épisode, toujours présent, que des pubs
// aient été trouvées ou non. Le bouton signale que ce qui passe était une pub.
internal class PubsResumeItem(
    private val plages: List<PlagePub>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val telecommande: Telecommande,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An empty list still yields a sentence, so the summary row shows even when no pub was
            // found.
            val texteResume =
                if (plages.isEmpty()) {
                    "Aucune section de pub dans cet épisode."
                } else {
                    // The count is not pluralised: three sections read "3 section(s) de pub, du
                    // début à la fin."
                    plages.size.toString() + " section(s) de pub, du début à la fin."
                }
            Text(
                text = texteResume,
                // weight : le texte prend toute la largeur laissée libre à
                // gauche par le bouton à droite, sans avoir à connaître sa
                // largeur à l'avance.
                modifier = Modifier
                    .weight(1f)
                    .testTag("pubs-resume"),
                style = MaterialTheme.typography.bodyMedium,
            )
            // onClick cannot suspend, so the report is launched in the caller's scope and is
            // cancelled with that scope.
            TextButton(
                onClick = { scope.launch { signalerPubEtDire(telecommande, context) } },
                modifier = Modifier.testTag("pubs-etait-une-pub"),
            ) { Text("C'était une pub") }
        }
    }
}
