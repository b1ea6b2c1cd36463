/*
 * Shows a scrollable list of cards, one per ModePub entry, so the user can pick what happens
 * during an ad. The caller owns the selection: it passes the current mode as actuel and gets taps
 * through choisir, and the highlight moves only when a new actuel comes back. Each card shows the
 * mode's libelle and the sentence from explication.
 */
package fr.talraria.aceradios.ui.demarrage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.ModePub

/** Choix du comportement pendant la pub, une carte à bouton radio par mode. */
@Composable
fun QuestionPubs(actuel: ModePub, choisir: (ModePub) -> Unit) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cards follow the declaration order of ModePub.entries, so a new entry gets its card here
        // without further change.
        for (m in ModePub.entries) {
            val coche = m == actuel
            // The test tag is built from m.code, so tests reach each card through its mode's code;
            // the chosen card is tinted primaryContainer.
            Card(
                modifier = Modifier.fillMaxWidth().testTag("demarrage-pub-${m.code}"),
                colors = CardDefaults.cardColors(
                    containerColor = if (coche) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerLow
                    },
                ),
            ) {
                // Making the whole Row selectable with Role.RadioButton turns the full width into
                // the tap target and announces it to accessibility services as one radio option.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .selectable(selected = coche, onClick = { choisir(m) }, role = Role.RadioButton)
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick is null so the radio does not take clicks itself; the row's
                    // selectable handles them, which avoids a second, smaller touch target.
                    RadioButton(selected = coche, onClick = null)
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(m.libelle, style = MaterialTheme.typography.titleSmall)
                        Text(
                            explication(m),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
        Text(
            "Vous pourrez changer ce choix dans Réglages › Son d'attente.",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The when has no else branch, so adding a ModePub entry will not compile until it gets a sentence
 * here.
 */
fun explication(m: ModePub): String = when (m) {
    ModePub.RIEN -> "La pub passe, comme sur la radio (réglage par défaut)."
    ModePub.BAISSER -> "Le son baisse pendant la pub, puis revient."
    ModePub.MUSIQUE -> "Votre musique d'attente joue à la place de la pub."
    ModePub.SUIVANT -> "L'appli passe à la radio suivante de vos favoris."
}
