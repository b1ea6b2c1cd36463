/*
 * Shows one card for a group of unrecognised passages, with the group's label and a button that
 * asks the app's passage recognition about the group's codes for station s. A click marks the card
 * busy, then runs the request in the application's coroutine scope. The result, or a fallback
 * sentence on failure, goes into message and is shown under the row, and the button is enabled
 * again.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.HistoriqueLisible
import fr.talraria.aceradios.coeur.Station
import kotlinx.coroutines.launch

/**
 * Carte regroupant les passages non reconnus : un bouton interroge la
 * reconnaissance des passages pour leurs codes et affiche la réponse.
 */
@Composable
internal fun CarteNonReconnus(
    g: HistoriqueLisible.Element.NonReconnus,
    s: Station,
    modifier: Modifier = Modifier,
) {
    val ct = LocalContext.current
    // The application object gives both the coroutine scope and the recognition service used by
    // the click handler.
    val app = ct.getRadios()
    // Rappelé avec `remember(g)` : un nouveau groupe repart à zéro, sans
    // conserver l'état de reconnaissance précédent.
    var message by remember(g) { mutableStateOf<String?>(null) }
    // Pendant l'interrogation, on désactive le bouton pour éviter deux
    // reconnaissances concurrentes sur les mêmes codes.
    var enCours by remember(g) { mutableStateOf(false) }

    OutlinedCard(modifier = modifier.testTag("non-reconnus")) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The weight of 1f makes the label take all the width the button leaves, so the
                // button sits at the right end of the row.
                Text(
                    g.libelle,
                    modifier = Modifier.weight(1f).testTag("non-reconnus-libelle"),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The click handler captures the state objects of the current group, so a reply
                // that arrives after g has changed updates the discarded state and never reaches
                // the new card.
                OutlinedButton(
                    onClick = {
                        enCours = true
                        app.portee.launch {
                            // Résultat capturé ici : une erreur ne doit pas
                            // annuler la portée de l'application.
                            val resultat = runCatching {
                                // Both the station id and the group's codes are sent in one call.
                                app.reconnaissancePassages.reconnaitre(s.id, g.codes)
                            }
                            // Any exception from the call ends here and shows this fixed text
                            // instead of the reply.
                            message = resultat.getOrElse {
                                "Recherche impossible pour l'instant."
                            }
                            // This runs on success and on failure alike, so the button never stays
                            // disabled after a reply.
                            enCours = false
                        }
                    },
                    enabled = !enCours,
                    modifier = Modifier.testTag("non-reconnus-reconnaitre"),
                ) {
                    Icon(Icons.Default.Search, contentDescription = null)
                    Text(" Reconnaître")
                }
            }
            // This line stays hidden until the first reply or failure sets message.
            message?.let { texte ->
                Text(
                    texte,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
