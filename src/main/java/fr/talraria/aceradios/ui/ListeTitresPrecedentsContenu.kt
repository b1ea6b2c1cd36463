/*
 * Renders one row of the previous-titles list by branching on the element's kind. A Ligne wraps a
 * LignePrecedente that becomes a title card, a programme card or a card for a group of
 * unrecognised titles, while a Vide becomes a gap label. The station goes to both the title and
 * unrecognised cards, and the liked list is read only for titles.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.TitreAime
import fr.talraria.aceradios.coeur.grilles.LignePrecedente

// Élément de la liste : trou dans la playlist, titre, émission ou groupe de titres non reconnus
@Composable
fun LazyItemScope.ElementTitresPrecedents(
    element: PlaylistJour.Element<LignePrecedente>,
    station: Station,
    modele: RadiosViewModel,
    aimes: List<TitreAime>,
) {
    // A Vide element shows its gap label as
    // centred small text tagged "trou-playlist".
    when (val ligne = element) {
        is PlaylistJour.Element.Ligne -> when (val precedent = ligne.ligne) {
            is LignePrecedente.Titre -> {
                // The inner line carries the artist and title that the liked check below is built
                // from.
                val h = precedent.ligne
                // A title counts as liked when any entry of aimes has a cle equal to
                // Normalisation.cleAime of this artist and title. That scan is linear in aimes and
                // runs again on each recomposition of the row. Unlike the programme and
                // unrecognised cards, this card gets only vertical padding and no fillMaxWidth.
                CarteTitrePrecedent(
                    e = h,
                    s = station,
                    modele = modele,
                    aime = aimes.any { it.cle == Normalisation.cleAime(h.artiste, h.titre) },
                    modifier = Modifier.padding(vertical = 3.dp)
                )
            }
            is LignePrecedente.Emission -> CarteEmissionPrecedente(
                e = precedent.emission,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
            )
            is LignePrecedente.NonReconnus -> CarteNonReconnus(
                g = precedent.groupe,
                s = station,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 3.dp)
            )
        }
        is PlaylistJour.Element.Vide -> Text(
            text = ligne.trou.libelle,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
                .testTag("trou-playlist")
        )
    }
}
