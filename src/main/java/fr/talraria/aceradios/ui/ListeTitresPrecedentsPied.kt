/*
 * Draws the list footer as a centred column with up to three parts in a fixed order: a show-more
 * button, an empty-list message and a link to the station's history. Paging goes through the
 * shared pages counter, which the button only increments, while affichees is taken as given.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.LignePrecedente

// Pied de liste : page suivante, message si la liste est vide, lien vers l'historique de la station
@Composable
internal fun LazyItemScope.FinListeTitresPrecedents(
    affichees: Int,
    lignes: List<PlaylistJour.Element<LignePrecedente>>,
    pages: MutableIntState,
    etatJour: EtatPlaylistJour,
    station: Station,
    filtre: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The button shows only while some rows stay hidden. For example, 20 shown of 35 keeps it,
        // and 40 shown of 35 hides it.
        if (affichees < lignes.size) {
            TextButton(
                onClick = { pages.intValue++ }, content = {
                    ListeTitresPrecedentsPiedBouton(lignes, affichees)
                }
            )
        }
        if (lignes.isEmpty()) {
            Text(
                text = when {
                    // This branch is checked first, so a non-blank filter wins even on today's
                    // date. A filter made only of spaces counts as no filter.
                    filtre.isNotBlank() -> "Aucun titre ne correspond au filtre."
                    // Without a filter, the wording depends only on whether the displayed day
                    // equals today.
                    etatJour.jour == etatJour.aujourdhui -> "Aucun titre précédent pour l'instant."
                    else -> "Aucun titre relevé ce jour-là."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The history link is shown in every case, whether the list is full, empty or filtered.
        TextButton(
            onClick = { Navigation.ouvrir(Destination.historique(station.id)) },
            modifier = Modifier.testTag("lien-historique-station")
        ) {
            ListeTitresPrecedentsPiedLien()
        }
    }
}
