package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.PointNouveaute
import fr.talraria.aceradios.radios

/** Bouton « Quoi de neuf » du pied « À propos » : ouvre les nouveautés des dernières versions. */
@Composable
fun EntreeQuoiDeNeuf() {
    val depot = LocalContext.current.radios.quoiDeNeuf
    var ouvert by rememberSaveable { mutableStateOf(false) }
    OutlinedButton(onClick = { ouvert = true }, modifier = Modifier.testTag("quoi-de-neuf")) {
        Text("Quoi de neuf")
    }
    if (ouvert) {
        val points = depot.recents()
        AlertDialog(
            onDismissRequest = { ouvert = false },
            title = { Text("Quoi de neuf") },
            text = {
                if (points.isEmpty()) {
                    Text("Rien de noté pour cette version.")
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(240.dp),
                        modifier = Modifier.heightIn(max = 480.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(points.size, itemContent = quoiDeNeufItemContenu(points))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { ouvert = false }) { Text("Fermer") } },
        )
    }
}

/** Une nouveauté, sur les couleurs de [pairesCarteQuoiDeNeuf]. */
@Composable
fun CartePoint(point: PointNouveaute) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
            contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
        ),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(point.genre.libelleGenre(), style = MaterialTheme.typography.labelMedium)
            Text(
                point.texte,
                maxLines = LIGNES_MAX_NOUVEAUTE,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            point.ticket?.let { Text("#$it", style = MaterialTheme.typography.labelSmall) }
        }
    }
}
