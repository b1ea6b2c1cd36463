/*
 * Shows search results for radios and podcasts together. The caller supplies the radio list as a
 * composable along with its count. RechercheMixte reads the podcast catalogue and the follow list
 * from the application, filters podcasts through RechercheAccueil.emissions, and picks a layout
 * from the available width: two columns with headers, or a tab row. ResultatsEmissions draws
 * either the podcast list or a placeholder text, and precision builds each row's secondary line.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.LibellesGenres
import fr.talraria.aceradios.coeur.emissions.RechercheAccueil
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.emissions.rememberSuivre

/** Largeur à partir de laquelle radios et émissions s'affichent côte à côte. */
private val LARGEUR_COTE_A_COTE = 720.dp

/**
 * Résultats de la recherche façon **page d'accueil** : radios (dans `content`) et
 * émissions, **en même temps**.
 *
 * - grand écran (tablette, écran large) : radios à gauche, émissions à droite —
 *   comme l'accueil (deux colonnes fixes) ;
 * - petit écran (téléphone) : deux onglets « Radios » / « Podcasts » avec compteurs.
 *
 * Les émissions sont liées aux radios via [RechercheAccueil.emissions].
 */
@Composable
fun RechercheMixte(
    requete: String,
    nbRadios: Int,
    radios: @Composable () -> Unit,
) {
    // The application object is read through the context's radios extension; both flows below use
    // collectAsStateWithLifecycle, which stops collecting while the screen is below the started
    // state.
    val application = LocalContext.current.radios
    val etatEmissions by application.catalogueEmissions.etat.collectAsStateWithLifecycle()
    val suivis by application.suivisEmissions.suivis.collectAsStateWithLifecycle()
    val catalogueEmissions = etatEmissions.catalogue

    // Premier passage : charge le catalogue d'émissions s'il manque.
    LaunchedEffect(catalogueEmissions == null) {
        // The key only flips when the catalogue appears or disappears, so the effect restarts on
        // those changes. This check skips refreshing when the restart was caused by the catalogue
        // becoming available.
        if (etatEmissions.catalogue != null) return@LaunchedEffect
        // Any exception from actualiser is discarded. A failed load leaves the catalogue null, so
        // the podcast side keeps showing its loading text, and the effect does not try again until
        // its key changes.
        runCatching { application.catalogueEmissions.actualiser() }
    }

    // The set is rebuilt only when the follow list changes. It serves both for per-row membership
    // tests and as a key of the filter below.
    val idsSuivis = remember(suivis) { suivis.map { it.id }.toSet() }
    // The filter is recomputed only when the catalogue, the query or the followed ids change. The
    // station-name lambda reads the radio catalogue at call time and is not a key.
    val emissions = remember(catalogueEmissions, requete, idsSuivis) {
        RechercheAccueil.emissions(
            catalogueEmissions, requete, idsSuivis,
        ) { application.catalogue.catalogue?.station(it)?.nom }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // For example, a width of 800.dp gives side-by-side columns, while 400.dp falls through to
        // the tabs.
        if (maxWidth >= LARGEUR_COTE_A_COTE) {
            // Deux colonnes, façon accueil.
            Row(modifier = Modifier.fillMaxSize()) {
                // Both columns use weight(1f), so each takes half the width.
                Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                    EnteteSection(titre = "Radios", compte = nbRadios)
                    radios()
                }
                Column(modifier = Modifier.weight(1f).fillMaxSize()) {
                    EnteteSection(titre = "Podcasts", compte = emissions.size)
                    ResultatsEmissions(
                        emissions = emissions,
                        idsSuivis = idsSuivis,
                        catalogueCharge = catalogueEmissions != null,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        } else {
            // Petit écran : onglets.
            var choixManuel by rememberSaveable { mutableStateOf<String?>(null) }
            // The manual choice is stored as the enum name so rememberSaveable can keep it across
            // configuration changes. It stays null until a tab is tapped, so until then
            // sectionInitiale picks the section from the two counts.
            val section = RechercheAccueil.sectionInitiale(
                nbRadios = nbRadios,
                nbEmissions = emissions.size,
                choixManuel = choixManuel?.let { RechercheAccueil.Section.valueOf(it) },
            )
            Column(modifier = Modifier.fillMaxSize()) {
                // The indicator position relies on RADIOS and EMISSIONS having ordinals that match
                // the order of the two tabs declared below.
                TabRow(selectedTabIndex = section.ordinal) {
                    Tab(
                        selected = section == RechercheAccueil.Section.RADIOS,
                        onClick = { choixManuel = RechercheAccueil.Section.RADIOS.name },
                        text = { Text("Radios · $nbRadios") },
                    )
                    Tab(
                        selected = section == RechercheAccueil.Section.EMISSIONS,
                        onClick = { choixManuel = RechercheAccueil.Section.EMISSIONS.name },
                        text = { Text("Podcasts · ${emissions.size}") },
                    )
                }
                // Any section other than RADIOS shows the podcast list.
                if (section == RechercheAccueil.Section.RADIOS) {
                    radios()
                } else {
                    ResultatsEmissions(
                        emissions = emissions,
                        idsSuivis = idsSuivis,
                        catalogueCharge = catalogueEmissions != null,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}

/** En-tête de section (côte à côte) : `Titre · compte`. */
@Composable
private fun EnteteSection(titre: String, compte: Int) {
    Text(
        text = "$titre · $compte",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
    )
}

/** Liste des émissions correspondantes. */
@Composable
private fun ResultatsEmissions(
    emissions: List<Emission>,
    idsSuivis: Set<String>,
    catalogueCharge: Boolean,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val application = context.radios
    val telecommande = LocalTelecommande.current
    val suivre = rememberSuivre()

    // An empty list means "no match" only once the catalogue is loaded; before that it shows the
    // loading text. The early return keeps the LazyColumn from being built.
    if (emissions.isEmpty()) {
        Text(
            text = if (catalogueCharge) "Aucune émission ne correspond."
            else "Chargement des émissions…",
            style = MaterialTheme.typography.bodyMedium,
            modifier = modifier
                .padding(16.dp)
                .testTag("recherche-emissions-vide"),
        )
        return
    }

    LazyColumn(
        modifier = modifier.testTag("recherche-emissions"),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rows are keyed by id, so ids must be unique: Compose rejects duplicate keys in a lazy
        // list.
        items(emissions, key = { it.id }) { emission ->
            val suivi = emission.id in idsSuivis
            // The secondary line joins the station name and the label of the first genre, skipping
            // whichever is null. For example, a station named "Station A" with a first genre
            // labelled "Jazz" gives "Station A · Jazz", and an episode with neither gives an empty
            // string.
            EmissionRow(
                emission = emission,
                suivi = suivi,
                precision = precision(emission) { id ->
                    application.catalogue.catalogue?.station(id)?.nom
                },
                onClic = { telecommande.lireEmission(emission) },
                onSuivre = { suivre(emission) },
            )
        }
    }
}

/** Précision affichée sous le titre : station + genre. */
internal fun precision(emission: Emission, nomStation: (String) -> String?): String =
    listOfNotNull(
        emission.station?.let(nomStation),
        emission.genres.firstOrNull()?.let(LibellesGenres::libelle),
    ).joinToString(" · ")
