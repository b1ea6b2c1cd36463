/*
 * Shows the listening history, with live station listens and podcast episode listens in one list.
 * Three app state flows are collected and merged by HistoriqueEcoute.fusionner under the chosen
 * FiltreEcoute. The result is drawn as a row of filter chips above an adaptive grid. Each entry
 * becomes a CarteEcoute, whose grid key comes from cle and whose timestamp text comes from date.
 * The only local state is the filter, which is kept as an enum name so it survives recreation.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.emissions.EntreeEcoute
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.FiltreEcoute
import fr.talraria.aceradios.coeur.emissions.HistoriqueEcoute
import fr.talraria.aceradios.ui.emissions.ImageEmission

/** Historique d'écoute : lives et épisodes podcast mélangés, avec un filtre global. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranEcoutes(catalogue: Catalogue?, telecommande: Telecommande, retour: () -> Unit) {
    // The three flows are collected only while the lifecycle is at least started. Any new emission
    // recomposes the screen and reruns the merge below.
    val app = getRadios(LocalContext.current)
    val ecoutes by app.ecoutes.liste.collectAsStateWithLifecycle()
    val episodes by app.historiqueEpisodes.liste.collectAsStateWithLifecycle()
    val etatEmissions by app.catalogueEmissions.etat.collectAsStateWithLifecycle()
    // The filter is saved as its enum name so rememberSaveable can store it. "TOUT" must match a
    // FiltreEcoute entry, or valueOf on the next line throws IllegalArgumentException.
    var filtre by rememberSaveable { mutableStateOf("TOUT") }
    val choisi = FiltreEcoute.valueOf(filtre)
    // The merge is not remembered. It is recomputed from the current lists and filter on every
    // recomposition of this function.
    val historique = HistoriqueEcoute.fusionner(ecoutes, episodes, choisi)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Historique") },
                navigationIcon = {
                    BoutonRetourEcran(retour)
                },
            )
        },
        bottomBar = { BarreLecture() },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().testTag("ecran-ecoutes")) {
            // This row holds one chip per FiltreEcoute entry. A chip is selected when its entry
            // equals the parsed filter, so exactly one chip is selected at a time.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A click stores the entry's name, which recomposes with a new filter. The test
                // tag lowercases that name, so TOUT gives "ecoutes-filtre-tout".
                FiltreEcoute.entries.forEach { f ->
                    FilterChip(
                        selected = f == choisi,
                        onClick = { filtre = f.name },
                        label = { Text(f.libelle) },
                        modifier = Modifier.testTag("ecoutes-filtre-${f.name.lowercase()}"),
                    )
                }
            }

            // This message is shown whenever the merged list is empty. That includes a non-empty
            // history that the current filter hides completely.
            if (historique.isEmpty()) {
                Text(
                    "Rien d'écouté pour l'instant.",
                    Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Columns are as many as fit with at least 320dp each. For example, 700dp of width
                // minus 24dp of padding leaves 676dp, and (676 + 10) / (320 + 10) gives 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(320.dp),
                    modifier = Modifier.fillMaxSize().testTag("liste-ecoutes"),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keys must be unique, because a lazy grid throws when two items share a key.
                    // The merged list must therefore never hold the same station twice, or the
                    // same emission and episode pair twice.
                    items(historique.size, key = { cle(historique[it]) }) { i ->
                        when (val e = historique[i]) {
                            is EntreeEcoute.Radio -> {
                                // The catalogue may be null. The card then falls back to the
                                // station id and a null logo.
                                val station = catalogue?.stationParId(e.station)
                                // Detail is the station's group label, then the station id.
                                CarteEcoute(
                                    modifier = Modifier,
                                    quand = date(e.le),
                                    titre = station?.nom ?: e.station,
                                    detail = station?.let { catalogue?.libelleGroupe(it.groupe) } ?: e.station,
                                    tag = "ecoute-radio-${e.station}",
                                    visuel = {
                                        ImageEmission(station?.logo, station?.nom ?: e.station, Modifier.size(40.dp))
                                    },
                                )
                            }
                            is EntreeEcoute.Episode -> {
                                // The image falls back to the one stored with the episode when the
                                // emissions catalogue or emission is missing.
                                val emission = etatEmissions.catalogue?.emission(e.ecoute.emission)
                                // The metadata line joins the emission name and the listen time.
                                // The detail line shows whatever HistoriqueEcoute.avancement
                                // reports for this listen.
                                CarteEcoute(
                                    modifier = Modifier,
                                    quand = "${e.ecoute.nomEmission} · ${date(e.ecoute.le)}",
                                    titre = e.ecoute.titre,
                                    detail = HistoriqueEcoute.avancement(e.ecoute),
                                    tag = "ecoute-episode-${e.ecoute.emission}-${e.ecoute.episode}",
                                    visuel = {
                                        ImageEmission(
                                            emission?.image ?: e.ecoute.image,
                                            e.ecoute.nomEmission,
                                            Modifier.size(40.dp),
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Clé stable d'une entrée, préfixée par son type (un id de station ne doit pas
 *  entrer en collision avec un id d'émission). */
private fun cle(e: EntreeEcoute): String =
    when (e) {
        is EntreeEcoute.Radio -> "r-${e.station}"
        is EntreeEcoute.Episode -> "e-${e.ecoute.emission}-${e.ecoute.episode}"
    }

/** Date + heure d'une écoute. */
private fun date(temps: Long): String = "${FicheEmission.date(temps)} ${FicheEmission.heure(temps)}"

/** Carte d'écoute commune : visuel à gauche, métadonnée grisée + titre + détail à
 *  droite — la même mise en forme pour un live et un épisode. */
@Composable
private fun CarteEcoute(
    modifier: Modifier,
    quand: String,
    titre: String,
    detail: String,
    tag: String,
    visuel: @Composable () -> Unit,
) {
    // The test tag is placed on the card itself. Tests can then find one entry by the tag built in
    // the grid, such as "ecoute-radio-" followed by the station id.
    Card(modifier.fillMaxWidth().testTag(tag)) {
        // The row puts the visual and the text column side by side, 12dp apart and vertically
        // centred.
        Row(
            Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each caller passes a 40dp image, so rows stay the same width on the left whatever
            // the source of the image.
            visuel()
            // The weight makes the text column take all width left after the visual. Long text
            // therefore wraps and ellipsizes instead of pushing the card wider than its grid cell.
            Column(Modifier.weight(1f)) {
                // The metadata line is small and greyed. It has no line limit, so a long emission
                // name can wrap onto several lines.
                Text(
                    quand,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The title is cut to two lines with an ellipsis, which keeps long episode titles
                // from growing the card without bound.
                Text(
                    titre,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The detail is greyed and also capped at two lines. For a live station it is the
                // group label or the station id; for an episode it is the listening progress.
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
