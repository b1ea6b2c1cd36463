/*
 * Shows the stations that were added, came back or disappeared from the catalogue over a chosen
 * number of days, using the change journal from the `nouveautes` object returned by `getRadios`.
 * The screen collects the journal, the favourites, the disappeared favourites and the current
 * catalogue as lifecycle-aware state. It recomputes the period's changes with
 * `NouveautesCatalogue.periode` whenever the journal or the chosen span changes. A tab picks
 * either the added-and-returned list or the disappeared list, and `CarteChangement` draws each
 * entry as a card in an adaptive grid. Play is offered only for stations still present in the
 * current catalogue, and a note appears when `NouveautesCatalogue.suiviPartiel` reports that the
 * period is only partly covered.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.SubcomposeAsyncImage
import fr.talraria.aceradios.coeur.NouveautesCatalogue
import fr.talraria.aceradios.coeur.StationChangee
import fr.talraria.aceradios.getRadios
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The day has no leading zero and the month is abbreviated in French, whatever the device locale
 * is.
 */
private val DATE_CHANGEMENT = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRANCE)

/**
 * `s` is read as seconds since the epoch and converted in the device's current time zone, so the
 * same timestamp can show a different day in another zone.
 */
private fun date(s: Long): String =
    Instant.ofEpochSecond(s).atZone(ZoneId.systemDefault()).format(DATE_CHANGEMENT)

/** Stations ajoutées, revenues ou disparues du catalogue sur une période choisie. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranNouveautes(
    modele: RadiosViewModel,
    telecommande: Telecommande,
    retour: () -> Unit,
    ouvrirLecture: () -> Unit,
) {
    val radios = getRadios(LocalContext.current)
    // Stays null until the journal has been read; that null drives the loading text further down.
    val changements by radios.nouveautes.changements.collectAsStateWithLifecycle()
    val favoris by modele.favoris.collectAsStateWithLifecycle()
    // A set of station ids that `in` checks against, so that favourites are flagged on the
    // disappeared tab.
    val disparusFav by radios.nouveautes.favorisDisparus.collectAsStateWithLifecycle()
    val etat by modele.catalogue.collectAsStateWithLifecycle()
    // Both values survive configuration changes. If 30 is not one of `PERIODES`, no chip appears
    // selected at first.
    var jours by rememberSaveable { mutableIntStateOf(30) }
    // 0 is the added tab and 1 the disappeared tab, matching the order of the pairs in the tab
    // row.
    var onglet by rememberSaveable { mutableIntStateOf(0) }

    // Relit le journal à l'affichage puis marque les nouveautés comme vues.
    LaunchedEffect(Unit) {
        // Both calls run one after the other in the same coroutine, so `marquerVu` starts only
        // after `actualiser` has returned.
        radios.nouveautes.actualiser()
        radios.nouveautes.marquerVu()
    }
    // Runs on first composition and again whenever `changements` takes a new value, so entries
    // that arrive while the screen is open are also marked as seen; at start it can run alongside
    // the effect above.
    LaunchedEffect(changements) { radios.nouveautes.marquerVu() }

    // Recomputed only when the journal or the span changes. A null journal gives a null catalogue
    // rather than an empty one.
    val catalogue = remember(changements, jours) {
        changements?.let { NouveautesCatalogue.periode(it, jours) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nouveautés") },
                navigationIcon = {
                    IconButton(onClick = retour) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
                },
            )
        },
    ) { marges ->
        Column(Modifier.padding(marges).fillMaxSize()) {
            // One chip per entry of `PERIODES`. Tapping a chip sets `jours`, which changes the key
            // of the `remember` above and recomputes the period.
            Row(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (periode in NouveautesCatalogue.PERIODES) {
                    FilterChip(
                        selected = jours == periode,
                        onClick = { jours = periode },
                        label = { Text("$periode j") },
                    )
                }
            }
            // Added and returned stations are merged and sorted newest first by `le`. For example,
            // an addition at le=200 and a return at le=500 list the return first. While loading,
            // the list is empty, so both tab counts show 0.
            val ajoutees = catalogue?.let { it.ajoutees + it.revenues }.orEmpty()
                .sortedByDescending { it.le }
            val disparues = catalogue?.disparues.orEmpty()
            PrimaryTabRow(selectedTabIndex = onglet) {
                listOf(
                    "Ajoutées" to ajoutees.size,
                    "Disparues" to disparues.size,
                ).forEachIndexed { i, (titre, n) ->
                    Tab(
                        selected = onglet == i,
                        onClick = { onglet = i },
                        text = { Text("$titre · $n") },
                    )
                }
            }
            // Only true while the journal has not been read yet.
            if (catalogue == null) {
                Text("Lecture du journal du site…", Modifier.padding(16.dp))
            } else {
                val aAffiches = if (onglet == 0) ajoutees else disparues
                // Needed because the merged list no longer tells returned stations from added
                // ones; this id set picks the "Revenue" label.
                val revenues = catalogue.revenues.map { it.id }.toSet()
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(320.dp),
                    modifier = Modifier.fillMaxSize().testTag("nouveautes"),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The empty-state message spans the whole row, whatever the number of adaptive
                    // columns.
                    if (aAffiches.isEmpty()) {
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Text(
                                if (onglet == 0) "Aucune nouveauté sur cette période."
                                else "Aucune disparition sur cette période.",
                                modifier = Modifier.padding(16.dp),
                            )
                        }
                    }
                    // Items are keyed by station id. The matching station is found by a linear
                    // search of the current catalogue and is null once it is no longer listed
                    // there.
                    items(aAffiches, key = { it.id }) { changement ->
                        val station = etat.stations.firstOrNull { it.id == changement.id }
                        // The mention depends on context. Any tab other than 0 gives "Disparue",
                        // with " · favori" added if the id is among the disappeared favourites. On
                        // tab 0, a returned id gives "Revenue" and anything else gives "Ajoutée".
                        CarteChangement(
                            s = changement,
                            groupe = changement.groupe,
                            mention = when {
                                // The `if` expression is the right operand of `+`, so the suffix
                                // is either " · favori" or nothing.
                                onglet != 0 -> "Disparue le ${date(changement.le)}" +
                                    if (changement.id in disparusFav) " · favori" else ""
                                changement.id in revenues -> "Revenue le ${date(changement.le)}"
                                else -> "Ajoutée le ${date(changement.le)}"
                            },
                            favori = changement.id in favoris,
                            // Pas de lecture pour une station absente du catalogue courant.
                            ecouter = station?.let { st ->
                                {
                                    // Playback is requested before navigating to the player
                                    // screen.
                                    telecommande.jouer(st)
                                    ouvrirLecture()
                                }
                            },
                            basculerFavori = { modele.basculerFavori(changement.id) },
                        )
                    }
                    // Le suivi ne couvre que ce qui a été vu depuis son début : la période
                    // affichée peut donc être incomplète.
                    if (NouveautesCatalogue.suiviPartiel(catalogue)) item(
                        span = { GridItemSpan(maxLineSpan) },
                    ) {
                        // The `%DATE%` token is replaced by `referenceLe`, or by `jusqua` when
                        // `referenceLe` is null.
                        Text(
                            NouveautesCatalogue.NOTE_SUIVI.replace(
                                "%DATE%",
                                date(catalogue.referenceLe ?: catalogue.jusqua),
                            ),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one change as a card: a logo or an initial, then the name, group and mention, then
 * optional favourite and play buttons. A null callback hides its button. Here the caller always
 * passes `basculerFavori`, while `ecouter` is null for stations missing from the catalogue.
 */
@Composable
private fun CarteChangement(
    s: StationChangee,
    groupe: String,
    mention: String,
    favori: Boolean,
    ecouter: (() -> Unit)?,
    basculerFavori: (() -> Unit)?,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Affiché sans logo, pendant son chargement ou en cas d'échec.
            val repli: @Composable () -> Unit = {
                Text(s.nom.take(1), style = MaterialTheme.typography.titleLarge)
            }
            // The image area is a fixed 56 dp square with 8 dp rounded corners, so every card
            // lines up whether it shows a logo or the initial.
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))) {
                // With no logo, no image load is started and the initial is drawn directly.
                if (s.logo.isEmpty()) {
                    repli()
                } else {
                    // Coil subcomposes the fallback while the image loads and again if loading
                    // fails, so the square is never blank.
                    SubcomposeAsyncImage(
                        model = s.logo,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        loading = { repli() },
                        error = { repli() },
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // `weight(1f)` gives the text column all remaining width, which keeps the buttons at
            // the end of the row.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // Long names wrap to at most two lines, then end with an ellipsis.
                Text(
                    s.nom,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    groupe,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    mention,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The heart shows filled or outlined from `favori`, and its description changes to
            // match the action a tap performs.
            if (basculerFavori != null) {
                IconButton(onClick = basculerFavori) {
                    Icon(
                        if (favori) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        if (favori) "Retirer des favoris" else "Ajouter aux favoris",
                    )
                }
            }
            // Absent for stations that have left the current catalogue, since there is nothing to
            // play.
            if (ecouter != null) {
                IconButton(onClick = ecouter) { Icon(Icons.Filled.PlayArrow, "Écouter") }
            }
        }
    }
}
