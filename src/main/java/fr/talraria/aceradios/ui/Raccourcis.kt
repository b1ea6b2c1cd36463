/*
 * Builds the home screen's shortcut strip from a resume slot, a favourites tile and an optional
 * programmes tile. The resume slot holds the episode composable when one is given, otherwise a
 * resume button for the last station. RaccourcisAccueil reads the width it is given and either
 * lays the zones side by side with equal weights or stacks the resume slot above the tiles.
 * TuileFavoris asks FavoriAJouer which favourite to start, then turns a tap into starting that
 * station through surReprendre or into opening the list. ApercuLogos and nombre supply the tile's
 * thumbnail grid and its count text.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.FavoriAJouer
import fr.talraria.aceradios.coeur.Station

/**
 * Raccourcis d'accueil : reprise (épisode ou dernière station), tuile favoris et, si fournies,
 * les émissions. À partir de [LARGEUR_UNE_LIGNE], tout tient sur une ligne ; en dessous, la
 * reprise passe en haut et les tuiles en dessous.
 */
@Composable
fun RaccourcisAccueil(
    reprendre: Station?,
    surReprendre: (Station) -> Unit,
    favoris: List<Station>,
    favoriEnCours: Boolean,
    ouvrirFavoris: () -> Unit,
    ecouterFavoris: () -> Unit,
    recentes: List<String> = emptyList(),
    emissions: (@Composable (Modifier) -> Unit)? = null,
    repriseEpisode: (@Composable () -> Unit)? = null,
) {
    // The padding sits on this box, so maxWidth inside is the width less 24 dp. A screen 860 dp
    // wide gives 836 dp and therefore the column layout.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Holding the tile in a lambda lets each branch place it with its own modifier, weighted
        // in a row or full width in a column, without repeating its seven arguments.
        val tuileFavoris: @Composable (Modifier) -> Unit = { m ->
            TuileFavoris(
                favoris,
                recentes,
                favoriEnCours,
                ouvrirFavoris,
                surReprendre,
                ecouterFavoris,
                m,
            )
        }
        // Exactly 840 dp already selects the single row, because the test is >=.
        if (maxWidth >= LARGEUR_UNE_LIGNE) {
            // Une seule rangée, à la hauteur du contenu le plus haut ; chaque zone y est étirée.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An episode outranks the last station. When both are null, the row holds only the
                // tiles, which split the whole width between them.
                if (repriseEpisode != null) {
                    // This box gets a weight but no fillMaxHeight, so the row's centre alignment
                    // places it vertically.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { repriseEpisode() }
                } else if (reprendre != null) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        BoutonReprendre(reprendre) { surReprendre(reprendre) }
                    }
                }
                // fillMaxHeight only works here because the row height is pinned to
                // IntrinsicSize.Min. That gives the favourites and programmes tiles the same
                // height as the tallest zone.
                tuileFavoris(Modifier.weight(1f).fillMaxHeight())
                // When emissions is null nothing is emitted, and the other zones share the freed
                // width.
                emissions?.invoke(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Étroit : reprise en haut, puis les tuiles en dessous.
                if (repriseEpisode != null) {
                    // The resume content is not weighted here, so it keeps its own width, aligned
                    // to the start.
                    repriseEpisode()
                } else if (reprendre != null) {
                    BoutonReprendre(reprendre) { surReprendre(reprendre) }
                }
                if (emissions == null) {
                    // IntrinsicSize.Min gives the card a content-based height, which the card's
                    // inner fillMaxHeight row can then fill.
                    tuileFavoris(Modifier.fillMaxWidth().height(IntrinsicSize.Min))
                } else {
                    // Les deux tuiles de même hauteur : rangée pleine largeur à hauteur des
                    // éléments, moitié/moitié (poids 1f), alignées en haut.
                    Row(
                        Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        tuileFavoris(Modifier.weight(1f).fillMaxHeight())
                        emissions(Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
        }
    }
}

/**
 * Draws the favourites card. A tap starts the station chosen by FavoriAJouer, or opens the list
 * when there is none. A long press always opens the list, and the trailing button plays or skips
 * to the next favourite.
 */
@Composable
private fun TuileFavoris(
    favoris: List<Station>,
    recentes: List<String>,
    favoriEnCours: Boolean,
    ouvrirFavoris: () -> Unit,
    surReprendre: (Station) -> Unit,
    ecouterFavoris: () -> Unit,
    modifier: Modifier,
) {
    // Counts every favourite, including those not marked disponible.
    val n = favoris.size
    val couleur = MaterialTheme.colorScheme.onSecondaryContainer

    // La tuile lance le favori choisi par FavoriAJouer ; sans favori à lancer, le toucher
    // ouvre la liste des favoris.
    val idAJouer = FavoriAJouer.choisir(favoris.map { it.id }, recentes, favoris.filter { it.disponible }.map { it.id }.toSet())
    // Maps the id back to its Station; if no favourite has that id, aLancer is null and the tap
    // opens the list.
    val aLancer = idAJouer?.let { id -> favoris.firstOrNull { it.id == id } }
    // The lambda is rebuilt only when one of these four keys changes, so combinedClickable keeps
    // the same callback between recompositions.
    val toucher =
        remember(favoriEnCours, aLancer, ouvrirFavoris, surReprendre) {
            {
                // While a favourite is playing, tapping the card does nothing; only the button and
                // the long press act.
                if (!favoriEnCours) {
                    // surReprendre returns Unit, which is not null, so the elvis branch runs only
                    // when aLancer is null.
                    aLancer?.let(surReprendre) ?: ouvrirFavoris()
                }
            }
        }

    Card(
        modifier =
            modifier
                .testTag("tuile-favoris")
                .semantics {
                    // With three favourites this reads "Mes favoris radios : 3 stations. Toucher :
                    // écouter ; appui long : ouvrir les favoris".
                    contentDescription =
                        "Mes favoris radios : ${nombre(n)}. Toucher : écouter ; " +
                            "appui long : ouvrir les favoris"
                }
                // Toucher : écouter ; appui long : ouvrir les favoris.
                .combinedClickable(
                    onClick = toucher,
                    onLongClickLabel = "Ouvrir les favoris",
                    onLongClick = ouvrirFavoris,
                ),
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
            ),
    ) {
        // The row fills the card's height so the logo grid and text centre vertically when a
        // neighbouring zone makes the card taller.
        Row(
            Modifier.fillMaxHeight().padding(start = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ApercuLogos(favoris)
            Column(
                Modifier.weight(1f).padding(start = 8.dp, top = 14.dp, bottom = 14.dp),
            ) {
                // Up to three lines lets the title wrap in a narrow half-width tile before being
                // ellipsised.
                Text(
                    "Mes favoris radios",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = couleur,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    nombre(n),
                    style = MaterialTheme.typography.labelSmall,
                    color = couleur,
                    maxLines = 1,
                )
            }
            // The button appears only when there is a station to start or a favourite is playing.
            // Otherwise the tile has no button and a tap opens the list.
            if (aLancer != null || favoriEnCours) {
                IconButton(
                    onClick = { if (favoriEnCours) ecouterFavoris() else toucher() },
                    modifier = Modifier.size(40.dp).testTag("ecouter-favoris"),
                ) {
                    // During playback the button skips to the next favourite through
                    // ecouterFavoris. Otherwise it calls the same action as a tap.
                    if (favoriEnCours) {
                        Icon(
                            painter = painterResource(R.drawable.ic_suivante),
                            contentDescription = "Favori suivant",
                            tint = couleur,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = "Écouter mes favoris radios",
                            modifier = Modifier.size(30.dp),
                            tint = couleur,
                        )
                    }
                }
            }
        }
    }
}

/** « aucune station » / « 1 station » / « N stations ». */
private fun nombre(n: Int): String =
    when (n) {
        // Zero and one get their own wording, so 0 gives "aucune station", 1 gives "1 station" and
        // 5 gives "5 stations".
        0 -> "aucune station"
        1 -> "1 station"
        else -> "$n stations"
    }

/**
 * Aperçu des quatre premiers favoris : cases de 15 dp en grille de 2 × 2 dans 32 dp.
 * Repli sur l'initiale quand la station n'a pas de logo, et sur un cœur quand la liste est vide.
 */
@Composable
private fun ApercuLogos(favoris: List<Station>) {
    // Only the first four favourites appear; a fifth and later ones have no cell.
    val apercu = favoris.take(4)
    // An empty list shows a heart in the same 32 dp square, so the tile's layout does not shift.
    if (apercu.isEmpty()) {
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Favorite,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
        // The early return keeps an empty grid from being drawn beside the heart.
        return
    }
    // Two 15 dp cells plus the 2 dp gap make exactly 32 dp, in both directions.
    Column(
        Modifier.size(32.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cells come in rows of two, start-aligned. Three favourites give rows [a, b] and [c],
        // leaving the lower right of the square empty.
        apercu.chunked(2).forEach { rangee ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rangee.forEach { station ->
                    Box(
                        Modifier
                            .size(15.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(MaterialTheme.colorScheme.surface),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Copying into a local lets the null check cover the value handed to
                        // AsyncImage.
                        val logo = station.logo
                        if (logo != null) {
                            // The 1 dp padding leaves the logo 13 dp inside its rounded 15 dp
                            // cell, with ContentScale.Fit keeping its proportions.
                            AsyncImage(
                                model = logo,
                                contentDescription = null,
                                modifier =
                                    Modifier
                                        .size(15.dp)
                                        .padding(1.dp),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            // An empty name yields an empty string, which leaves the cell blank.
                            Text(
                                text = station.nom.take(1).uppercase(),
                                modifier = Modifier.align(Alignment.Center),
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Largeur à partir de laquelle les raccourcis tiennent sur une ligne ; en dessous, ils passent
// en colonne.
private val LARGEUR_UNE_LIGNE = 840.dp

/** Bouton « Reprendre » : relance la dernière station écoutée. */
@Composable
fun BoutonReprendre(station: Station, reprendre: () -> Unit) {
    // The caller passes a lambda that already holds the station, so the click needs no argument.
    OutlinedButton(onClick = reprendre, modifier = Modifier.testTag("bouton-reprendre")) {
        // Long station names are cut to one line with an ellipsis, so the button keeps a
        // single-line height.
        Text("▶ Reprendre ${station.nom}", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
