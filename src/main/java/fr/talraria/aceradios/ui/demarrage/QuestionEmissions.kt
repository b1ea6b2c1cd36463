/*
 * Renders the onboarding step where the user picks programmes: a search field, then an adaptive
 * grid of square tiles, then a count of the chosen ones. The function holds no state of its own.
 * The search text and the chosen ids come in as parameters, and edits go back out through
 * surRecherche and basculer, so the caller must pass the new values back in for the screen to
 * change. Filtering is left to EmissionsDeDepart.chercher and cached for each catalogue and query
 * pair. Each tile is drawn by TuileChoixEmission, which gets its selected flag from the ids list.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.EmissionsDeDepart
import fr.talraria.aceradios.emissions.EtatCatalogueEmissions
import fr.talraria.aceradios.ui.emissions.ImageEmission

/**
 * Étape de démarrage « émissions » : grille de **tuiles carrées** (image + nom + radio d'origine),
 * précédée d'une barre de recherche.
 *
 * Le filtrage passe par [EmissionsDeDepart.chercher]. La sélection se lit dans [choisies] (ids) et
 * change via [basculer].
 */
@Composable
internal fun QuestionEmissions(
    etat: EtatCatalogueEmissions,
    nomStation: (String) -> String,
    recherche: String,
    surRecherche: (String) -> Unit,
    choisies: List<String>,
    basculer: (String) -> Unit,
) {
    // Reading etat.catalogue once into a local lets the null check below smart-cast it to non-null
    // for the rest of the function.
    val catalogue = etat.catalogue
    if (catalogue == null) {
        // Catalogue pas encore disponible : message de chargement.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Chargement des émissions…", style = MaterialTheme.typography.bodyMedium)
        }
        // While the catalogue is null, neither the search field nor the grid is composed, so
        // surRecherche and basculer cannot fire.
        return
    }

    // The search reruns only when catalogue or recherche changes, so a recomposition caused by a
    // new choisies list reuses the cached result. nomStation is not a key, so passing a different
    // lambda with the same catalogue and query keeps the old list.
    val liste = remember(catalogue, recherche) {
        EmissionsDeDepart.chercher(catalogue, recherche, nomStation)
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Barre de recherche au-dessus de la grille.
        OutlinedTextField(
            value = recherche,
            onValueChange = surRecherche,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("demarrage-recherche-emissions"),
            label = { Text("Rechercher une émission") },
            singleLine = true,
        )
        // Adaptive(120.dp) fits as many columns of at least 120 dp as the width allows. At 400 dp
        // with 8 dp gaps that gives 3 columns, since 3×120+2×8=376 fits but 4 would need 504.
        // weight(1f) gives the grid only the height left by the search field and the counter, so
        // the counter stays on screen.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 120.dp),
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The message item spans maxLineSpan, so it fills a whole row whatever the column
            // count.
            if (liste.isEmpty()) {
                // Aucune émission ne correspond : on le dit au lieu d'une grille vide.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        "Aucune émission ne correspond à « $recherche ».",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Keying items by id ties each tile's composition to its programme when filtering
            // removes or reorders entries. Ids must be unique within liste, because lazy layouts
            // reject duplicate keys.
            items(liste, key = { it.id }) { emission ->
                val stationAffichee = nomStation(emission.station.orEmpty())
                // choisie comes from a linear search of the choisies list for each tile.
                TuileChoixEmission(
                    emission = emission,
                    station = stationAffichee,
                    choisie = emission.id in choisies,
                    onClick = { basculer(emission.id) },
                )
            }
        }
        // Compteur sous la grille.
        val texteCompte = when (choisies.size) {
            // The count uses the whole selection, including chosen programmes hidden by the
            // current search.
            0 -> "Touchez les émissions que vous écoutez : elles iront dans « Mes podcasts »."
            1 -> "1 émission choisie."
            else -> "${choisies.size} émissions choisies."
        }
        Text(
            texteCompte,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** Une tuile carrée d'émission, sélectionnable (surlignée quand choisie). */
@Composable
private fun TuileChoixEmission(
    emission: Emission,
    station: String?,
    choisie: Boolean,
    onClick: () -> Unit,
) {
    // The whole card is the click target. The semantics label starts with "Choisie : " when
    // selected, because the check icon below has no description of its own.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("demarrage-emission-${emission.id}")
            .semantics { contentDescription = (if (choisie) "Choisie : " else "") + emission.nom },
        colors = CardDefaults.cardColors(
            containerColor = if (choisie) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceContainerLow
            },
        ),
        border = if (choisie) {
            // A selected tile gets a 2 dp primary-coloured border on top of the primaryContainer
            // background, while an unselected one has no border.
            BorderStroke(
                2.dp,
                MaterialTheme.colorScheme.primary,
            )
        } else {
            null
        },
    ) {
        Box {
            // L'image occupe toute la largeur, au format carré.
            ImageEmission(
                url = emission.image,
                nom = emission.nom,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f),
            )
            // The Box stacks the check mark over the top-right corner of the square image.
            if (choisie) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopEnd).padding(4.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // Long names are cut to two lines with an ellipsis, so a tile's height stays within a
        // fixed bound.
        Text(
            emission.nom,
            modifier = Modifier.padding(start = 6.dp, top = 4.dp, end = 6.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            station.orEmpty().ifEmpty { " " }, // hauteur stable même sans radio d'origine
            modifier = Modifier.padding(start = 6.dp, end = 6.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
