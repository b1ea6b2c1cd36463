/*
 * Builds two clickable cards for the playback screen that each open another screen when tapped,
 * plus private helpers for the card header and for a track preview row. The history card takes its
 * lines from rememberPrecedents, picks its title and subtitle from estRadioParlee, and previews
 * the first lines of the list. Both cards use EnTeteEntree, so the title, optional subtitle and
 * chevron are laid out the same way in each.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.aceradios.coeur.LigneHistorique
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.grilles.LignePrecedente

/** Entrée vers la liste complète des titres précédents. */
@Composable
fun EntreeTitresPrecedents(
    s: Station,
    modele: RadiosViewModel,
    modifier: Modifier = Modifier,
) {
    // This list drives both the empty-list subtitle and the previews below, so they always reflect
    // the same lines.
    val lignes = rememberPrecedents(s, modele)
    val parlee = estRadioParlee(s)
    // The whole card is the click target, and the test tag lets UI tests find it.
    OutlinedCard(
        onClick = { Navigation.ouvrir(Destination.titresPrecedents(s.id)) },
        modifier = modifier
            .fillMaxWidth()
            .testTag("entree-titres-precedents"),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            EnTeteEntree(
                titre = if (parlee) "Programmes" else "Titres précédents",
                // En radio parlée, l'accroche rappelle ce que l'écran propose ;
                // sinon, un message seulement quand la liste est vide.
                sousTitre = when {
                    // The parlee branch is checked first, so a spoken-word station shows this
                    // subtitle even when its list is empty.
                    parlee -> "Grille du jour et replays"
                    lignes.isEmpty() ->
                        "Rien pour l'instant : la liste se remplit à l'écoute"
                    else -> null
                },
            )
            // NonReconnus lines are drawn as nothing but still count toward the three. For
            // example, a list of Titre, NonReconnus, Titre shows only two previews.
            lignes.take(3).forEach { ligne ->
                when (ligne) {
                    is LignePrecedente.Titre -> ApercuTitre(ligne.ligne, s.id)
                    is LignePrecedente.Emission -> ApercuEmission(ligne.emission)
                    is LignePrecedente.NonReconnus -> Unit
                }
            }
        }
    }
}

/** Entrée vers l'écran « Plus à la lecture ». */
@Composable
fun EntreePlusLecture(s: Station, modifier: Modifier = Modifier) {
    // Unlike the history card, this destination carries no station id; the station only feeds the
    // subtitle.
    OutlinedCard(
        onClick = { Navigation.ouvrir(Ecran.PLUS_LECTURE) },
        modifier = modifier
            .fillMaxWidth()
            .testTag("entree-plus-lecture"),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            EnTeteEntree(
                titre = "Outils d'écoute",
                sousTitre = resumePlusLecture(s),
            )
        }
    }
}

/** Titre de section + chevron, avec sous-titre optionnel sur une ligne. */
@Composable
private fun EnTeteEntree(titre: String, sousTitre: String?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the text column take the remaining width, so the chevron stays at the
        // end and a long subtitle is cut with an ellipsis instead of pushing the chevron out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                titre,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // With a null subtitle the second line is left out and the header is a single line
            // tall.
            if (sousTitre != null) {
                Text(
                    sousTitre,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The auto-mirrored arrow flips in right-to-left layouts.
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "Ouvrir",
        )
    }
}

/** Aperçu d'un titre précédent : pochette miniature + titre et sous-titre. */
@Composable
private fun ApercuTitre(ligne: LigneHistorique, stationId: String) {
    // Reading the property once means the null check and the image model use the same value.
    val pochette = ligne.pochette
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed, clipped box gives the artwork and the placeholder the same rounded 36 dp
        // square.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (pochette != null) {
                // Crop fills the square whatever the image's aspect ratio. The description is null
                // because the title text beside it already names the item.
                AsyncImage(
                    model = pochette,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The empty tinted square keeps the row height and text position the same when
                // there is no artwork.
                Surface(
                    modifier = Modifier.size(36.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {}
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                ligne.titre,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Each text is capped at one line so every preview row has the same height.
            Text(
                sousTitrePrecedent(ligne),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
