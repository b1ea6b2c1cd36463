/*
 * Shows the first-launch radio picker: a waiting or error view with a retry button while the
 * catalogue is absent, otherwise a search field, an adaptive grid of selectable logo tiles and a
 * selection count. The caller owns the query and the chosen ids, and this code only reports
 * changes through surRecherche and basculer. A tap therefore changes a tile only after the caller
 * updates choisies and recomposition runs.
 */
package fr.talraria.aceradios.ui.demarrage

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.StationsDeDepart
import fr.talraria.aceradios.donnees.EtatCatalogue
import fr.talraria.aceradios.ui.Logo

/**
 * Question du premier lancement : grille de tuiles logos filtrée par la recherche,
 * multi-sélection ; chaque tap bascule la radio dans la sélection.
 * Tant que le catalogue n'est pas chargé, affiche l'attente (ou l'erreur) avec un bouton
 * pour actualiser.
 */
@Composable
fun QuestionRadios(
    etat: EtatCatalogue,
    recherche: String,
    surRecherche: (String) -> Unit,
    choisies: List<String>,
    basculer: (idRadio: String) -> Unit,
    actualiser: () -> Unit,
) {
    val catalogue = etat.catalogue
    // The early return means the search field and grid are never built without a catalogue, so
    // everything below can use it as non-null.
    if (catalogue == null) {
        AttenteCatalogue(etat, actualiser)
        return
    }
    // The search is keyed on catalogue and recherche, so it reruns only when one of them changes,
    // not when a selection toggle recomposes the screen.
    val stations = remember(catalogue, recherche) {
        StationsDeDepart.chercher(catalogue, recherche)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = recherche,
            onValueChange = surRecherche,
            label = { Text("Rechercher une radio") },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("demarrage-recherche"),
        )
        // Adaptive(96.dp) fits as many columns of at least 96dp as the width allows; at 360dp with
        // 8dp gaps, (360+8)/(96+8) gives 3 columns. weight(1f) gives the grid the height left
        // between the field and the count line.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(96.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // The message spans the whole row (maxLineSpan), so it is not squeezed into a single
            // 96dp cell.
            if (stations.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        text = "Aucune radio ne correspond à « $recherche ».",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Keying by id keeps tile identity across filter changes; ids must therefore be unique
            // within the result. The membership test scans the choisies list once per tile.
            items(stations, key = { it.id }) { station ->
                TuileChoix(
                    station = station,
                    choisie = station.id in choisies,
                    onClick = { basculer(station.id) },
                )
            }
        }
        // The count covers the whole selection, including chosen radios hidden by the current
        // search.
        val messageSelection = when (choisies.size) {
            0 -> "Touchez les radios que vous écoutez : elles iront dans vos favoris."
            1 -> "1 radio choisie."
            else -> "${choisies.size} radios choisies."
        }
        Text(
            text = messageSelection,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Tuile logo + nom, bordure et coche quand la radio est choisie.
 */
@Composable
internal fun TuileChoix(
    station: Station,
    choisie: Boolean,
    onClick: () -> Unit,
) {
    // The content description adds the "Choisie : " prefix, so accessibility services announce the
    // selection state that the check icon does not describe.
    val modifierTuile = Modifier
        .fillMaxWidth()
        .testTag("demarrage-station-${station.id}")
        .semantics {
            contentDescription = (if (choisie) "Choisie : " else "") + station.nom
        }
    // Selection is shown twice, by a 2dp primary border and by the primaryContainer background.
    Card(
        onClick = onClick,
        modifier = modifierTuile,
        border = if (choisie) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null,
        colors = CardDefaults.cardColors(
            containerColor = if (choisie) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerLow
            },
        ),
    ) {
        Box {
            // A ratio of 1.4 sets height to width / 1.4, so a 96dp-wide tile gets a logo about
            // 68.6dp tall.
            Logo(station, modifier = Modifier.fillMaxWidth().aspectRatio(1.4f))
            if (choisie) {
                // The check is drawn over the logo's top-right corner; its null description avoids
                // repeating the card's own description.
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp),
                )
            }
        }
        // Long names are cut after two lines with an ellipsis.
        Text(
            text = station.nom,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        )
    }
}

/**
 * Shown only while the catalogue is null, covering loading, failure and not-yet-started states.
 */
@Composable
private fun AttenteCatalogue(etat: EtatCatalogue, actualiser: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Loading takes priority over any stored error; with no loading and no error, a generic
        // not-loaded text is shown.
        val message = when {
            etat.chargement -> "Chargement des radios…"
            else -> etat.erreur ?: "Les radios ne sont pas encore chargées."
        }
        Text(text = message, style = MaterialTheme.typography.bodyMedium)
        // The retry button appears only when no load is in progress.
        if (!etat.chargement) {
            TextButton(onClick = actualiser) {
                Text(text = "Réessayer")
            }
        }
    }
}
