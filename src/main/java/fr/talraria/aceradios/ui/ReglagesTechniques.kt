/*
 * Shows a settings card listing the texts the user set aside by hand as technical titles, each
 * with a button that restores it. The list is read as lifecycle-aware state from app.techniques,
 * so the card redraws whenever that list changes. Restoring goes through retablirTitreTechnique on
 * the app object, which updates that same list.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.radios
import fr.talraria.aceradios.donnees.retablirTitreTechnique

/**
 * « Titres techniques écartés » : liste des textes écartés à la main, les
 * plus récents d'abord (50 au plus), chacun avec un bouton pour le rétablir.
 */
@Composable
fun CarteTitresTechniques() {
    val app = LocalContext.current.radios
    val techniques = app.techniques
    val liste by techniques.liste.collectAsStateWithLifecycle()
    Carte("Titres techniques écartés") {
        Text("Jingles, raccords, promos et annonces envoyés par certaines radios à la place du titre ne sont " +
                "jamais affichés ni gardés. Un texte qui passe encore s'écarte depuis le menu ⋮ du titre " +
                "(« C'est un titre technique ») ; il est listé ici, station par station.",
            style = MaterialTheme.typography.bodySmall)
        if (liste.isEmpty()) {
            Text("Aucun texte écarté à la main.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // The stored list is reversed so its last entries come first, then cut to 50. With 60
        // entries, entries 60 down to 11 are shown.
        liste.asReversed().take(50).forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the raw station identifier when the catalogue is not loaded yet or
                // does not know the station.
                val nom = app.catalogue.catalogue?.station(t.station)?.nom ?: t.station
                // Blank parts are dropped so no stray separator appears. A blank artist with title
                // "Promo" gives "Promo · nom".
                Text(listOf(t.artiste, t.titre).filter { it.isNotBlank() }.joinToString(" – ") + " · $nom",
                    modifier = Modifier.weight(1f),
                    maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                TextButton(
                    onClick = { app.retablirTitreTechnique(t) },
                    modifier = Modifier.testTag("retablir-titre-technique"),
                ) { Icon(Icons.AutoMirrored.Outlined.Undo, contentDescription = "Rétablir le titre") }
            }
        }
        // Counts the entries left out by take(50). With 60 entries, this shows "… et 10 plus
        // anciens."
        if (liste.size > 50) Text("… et ${liste.size - 50} plus anciens.", style = MaterialTheme.typography.bodySmall)
    }
}
