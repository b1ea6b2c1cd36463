/*
 * Renders the detail screen for one track (artist and title): a header with cover, station logo,
 * track card and actions, plus a tabbed area that shows one block at a time from an
 * EtatFicheTitre. EcranFicheTitre keeps the selected tab in saved state keyed by artist and title,
 * and asks the state to open that tab whenever it changes. It then picks a one- or two-column
 * layout from the available width. EnTeteFiche derives the station and logo from the loaded
 * broadcasts and finds the liked entry by key to drive the favourite toggle. EtatDuBloc turns a
 * Charge into a spinner, an error with retry, or the block content.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.BlocFiche
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.EtatBloc
import fr.talraria.aceradios.coeur.SourcesDiffusion
import fr.talraria.aceradios.coeur.Synchro

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranFicheTitre(
    artiste: String,
    titre: String,
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    ouvrirStation: (stationId: String) -> Unit,
    retour: () -> Unit,
) {
    // The header and every tab block read from this single state object for the given artist and
    // title.
    val etat = rememberEtatFicheTitre(artiste, titre)
    val onglets = BlocFicheTitre.entries
    // Artist and title are keys of rememberSaveable, so opening another track resets the tab to
    // DIFFUSIONS while rotation or process recreation keeps the current one.
    var choisi by rememberSaveable(artiste, titre) { mutableStateOf(BlocFicheTitre.DIFFUSIONS) }
    // Falls back to DIFFUSIONS if the saved value is not among the listed tabs.
    val onglet = if (choisi in onglets) choisi else BlocFicheTitre.DIFFUSIONS
    // The effect restarts whenever etat or onglet changes: going from DIFFUSIONS to CREDITS
    // cancels the running effect and launches ouvrir(CREDITS).
    LaunchedEffect(etat, onglet) { etat.ouvrir(onglet) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Title on the first line and the artist below in a smaller muted style,
                        // each cut to one line with an ellipsis.
                        Text(titre, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            artiste,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = retour, modifier = Modifier.testTag("retour")) {
                        // The auto-mirrored arrow flips direction in right-to-left layouts.
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
        bottomBar = {},
    ) { marges ->
        BoxWithConstraints(
            Modifier
                .padding(marges)
                .fillMaxSize()
                .testTag("fiche-titre"),
        ) {
            // At 720 dp and above the layout uses two columns, with the header column as wide
            // as the large cover.
            val large = maxWidth >= LARGEUR_COLONNE
            // maxWidth is measured after the Scaffold padding, so an 800 dp wide area gives two
            // columns and a 400 dp phone gives the stacked layout.
            if (large) {
                Row(
                    Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The header column has a fixed width and its own scroll state, so a tall
                    // header scrolls without moving the tabs beside it.
                    Column(
                        Modifier.width(LARGEUR_POCHETTE)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) { EnTeteFiche(etat, modele, catalogue, ouvrirStation, large = true) }
                    // Takes the remaining width and pads only the horizontal and bottom sides for
                    // system bars and the keyboard; the top is already covered by the Scaffold
                    // padding from the top bar.
                    Column(
                        Modifier.weight(1f)
                            .fillMaxHeight()
                            .windowInsetsPadding(
                                WindowInsets.safeDrawing.union(WindowInsets.ime).only(
                                    WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
                                ),
                            ),
                    ) {
                        // Selecting a tab writes choisi, which recomposes with the new onglet and
                        // relaunches the effect above.
                        LignesOnglets(onglets, onglet, { choisi = it })
                        Spacer(Modifier.height(12.dp))
                        // weight(1f) comes before verticalScroll so the scroll container gets a
                        // bounded height and only the block scrolls under the fixed tab row.
                        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                            Bloc(onglet, etat, catalogue, ouvrirStation)
                        }
                    }
                }
            } else {
                // In the narrow layout the header and tabs stay in place and only the block area
                // below them scrolls.
                Column(
                    Modifier.fillMaxSize()
                        .windowInsetsPadding(
                            WindowInsets.safeDrawing.union(WindowInsets.ime).only(
                                WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
                            ),
                        ),
                ) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                        EnTeteFiche(etat, modele, catalogue, ouvrirStation, large = false)
                    }
                    LignesOnglets(onglets, onglet, { choisi = it })
                    Column(
                        Modifier.fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                    ) { Bloc(onglet, etat, catalogue, ouvrirStation) }
                }
            }
        }
    }
}

/** Bloc de l'onglet actif. */
@Composable
private fun Bloc(
    onglet: BlocFicheTitre,
    etat: EtatFicheTitre,
    catalogue: Catalogue?,
    ouvrirStation: (String) -> Unit,
) = when (onglet) {
    // The when is exhaustive over BlocFicheTitre, so adding a tab entry requires a new branch
    // here.
    BlocFicheTitre.DIFFUSIONS -> BlocDiffusionsUi(etat, catalogue, ouvrirStation)
    BlocFicheTitre.CREDITS -> BlocCreditsUi(etat)
    BlocFicheTitre.WIKIPEDIA -> BlocWikipediaUi(etat)
    BlocFicheTitre.AUTRES -> BlocAutresTitresUi(etat, catalogue)
}

/** Pochette + logo radio + carte du titre + actions (favori, recherche, partage). */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun EnTeteFiche(
    etat: EtatFicheTitre,
    modele: RadiosViewModel,
    catalogue: Catalogue?,
    ouvrirStation: (String) -> Unit,
    large: Boolean,
) {
    val contexte = LocalContext.current
    val radios = getRadios(contexte)
    val presse = LocalClipboardManager.current
    // Collected with the lifecycle, so the heart state updates as soon as the liked list changes
    // and stops collecting while the screen is not started.
    val aimes by radios.aimes.liste.collectAsStateWithLifecycle()
    // Null until the broadcasts load reaches Pret, so before then the station, logo and broadcast
    // cover are all null.
    val diffusions = (etat.diffusions as? Charge.Pret)?.valeur
    val station = diffusions
        ?.diffusions
        ?.let { SourcesDiffusion.aEcouter(it, catalogue) }
    // Uses the first broadcast station whose catalogue match has the chosen station's id, or
    // simply the first one when no station was chosen, and keeps its logo only if not blank;
    // otherwise falls back to the chosen station's own logo, which may also be null.
    val logoStation = diffusions
        ?.diffusions
        ?.stations
        ?.firstOrNull { station == null || SourcesDiffusion.station(catalogue, it.station)?.id == station.id }
        ?.logo
        ?.takeIf { it.isNotBlank() }
        ?: station?.logo
    // The liked entry is matched by this key, so aime is null whenever the track is not in the
    // liked list.
    val cle = Synchro.cleAime(etat.artiste, etat.titre)
    val aime = aimes.firstOrNull { it.cle == cle }
    val pochette = @Composable {
        // 268 dp in the two-column header, 96 dp beside the actions in the narrow one.
        val taille = if (large) LARGEUR_POCHETTE else 96.dp
        Column(
            Modifier.width(taille),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ImageTitre(
                artiste = etat.artiste,
                titre = etat.titre,
                cleInitiale = diffusions?.cleAime ?: cle,
                pochetteInitiale = diffusions?.pochette,
                logoInitial = logoStation,
                modifier = Modifier
                    .size(taille)
                    .clip(RoundedCornerShape(10.dp))
                    .testTag("pochette-fiche"),
            )
        }
    }
    val carte = @Composable {
        CarteTitre(
            artiste = etat.artiste,
            titre = etat.titre,
            aime = if (station == null && aime == null) null else aime != null,
            surAime = remember(aime, modele, cle, station, etat, diffusions) {
                {
                    // A liked track is removed by key; otherwise it is added only when a station
                    // is known, so with no station the tap does nothing.
                    if (aime != null) {
                        modele.retirerAime(cle)
                    } else {
                        station?.let { modele.basculerAime(etat.artiste, etat.titre, it, diffusions?.pochette) }
                    }
                }
            },
            videoId = aime?.youtube,
            infos = DemandeInfos(
                artiste = etat.artiste,
                titre = etat.titre,
                stationId = station?.id,
                pochette = diffusions?.pochette,
            ),
        )
    }
    val actions = @Composable {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The open-station button appears only once a station has been derived from the
            // broadcasts.
            station?.let {
                IconButton(
                    onClick = { ouvrirStation(it.id) },
                    modifier = Modifier.testTag("ouvrir-radio"),
                ) { Icon(Icons.AutoMirrored.Default.OpenInNew, contentDescription = "Voir la radio") }
            }
            IconButton(
                onClick = {
                    Plateformes.rechercher(contexte, Plateforme.YOUTUBE, "${etat.artiste} - ${etat.titre}")
                },
                modifier = Modifier.testTag("fiche-recherche"),
            ) {
                Icon(
                    Plateformes.icone(Plateforme.YOUTUBE),
                    contentDescription = "Rechercher sur ${Plateforme.YOUTUBE.libelle}",
                )
            }
            IconButton(
                onClick = { presse.setText(AnnotatedString("${etat.artiste} - ${etat.titre}")) },
                modifier = Modifier.testTag("copier-titre"),
            ) { Icon(Icons.Default.ContentCopy, contentDescription = "Copier le titre") }
            IconButton(
                onClick = { partagerMorceau(contexte, etat.artiste, etat.titre, station) },
                modifier = Modifier.testTag("partager-morceau"),
            ) { Icon(Icons.Default.Share, contentDescription = "Partager") }
        }
    }
    // Wide: cover, card and actions stack in the parent column. Narrow: cover with actions beside
    // it, then the card underneath.
    if (large) {
        pochette()
        carte()
        actions()
    } else {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                pochette()
                actions()
            }
            carte()
        }
    }
}

/** Largeur à partir de laquelle la fiche passe en deux colonnes. */
private val LARGEUR_COLONNE = 720.dp

/** Largeur de la grande pochette, et de la colonne d'en-tête qui la porte en deux colonnes. */
private val LARGEUR_POCHETTE = 268.dp

/** Affiche le chargement, l'échec ou le contenu d'un bloc selon son état. */
@Composable
fun <T : BlocFiche> EtatDuBloc(
    c: Charge<T>,
    reessayer: () -> Unit,
    contenu: @Composable ColumnScope.(T) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // EnCours shows a spinner, Echec its message with a retry, and Pret dispatches on the
        // block's own EtatBloc.
        when (c) {
            Charge.EnCours -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text("Chargement…", style = MaterialTheme.typography.bodyMedium)
            }
            is Charge.Echec -> {
                // A failed load shows its message, and the retry button calls back to the caller.
                Text(c.message)
                TextButton(onClick = reessayer) { Text("Réessayer") }
            }
            is Charge.Pret -> when (c.valeur.etat) {
                // Content receives the value only when the block is OK, inside this Column's
                // scope.
                EtatBloc.OK -> contenu(c.valeur)
                // A reason of "identification" gets the MusicBrainz message and any other reason
                // the generic one; no retry is offered here.
                EtatBloc.INTROUVABLE -> Text(
                    when (c.valeur.raison) {
                        "identification" -> "Morceau introuvable sur MusicBrainz."
                        else -> "Rien de convenable n'a été trouvé."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The reason is appended in parentheses unless it is "identification": "timeout"
                // gives "Non disponible pour l'instant (timeout)." while "identification" gives
                // "Non disponible pour l'instant.".
                EtatBloc.INDISPONIBLE -> {
                    Text(
                        "Non disponible pour l'instant" +
                            (c.valeur.raison.takeIf { it != "identification" }?.let { " ($it)" } ?: "") + ".",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = reessayer) { Text("Réessayer") }
                }
            }
        }
    }
}
