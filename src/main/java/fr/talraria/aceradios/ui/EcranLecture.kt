/*
 * Draws the playback screen for a radio station. EcranLecture reads the playback state from
 * telecommande and sends podcast episodes to their own screen. It looks the station up in
 * catalogue and leaves through retour when none matches. It then builds the controls lambda once
 * and passes it to ZoneLecture, either alone or beside a panel of previous titles, depending on
 * width. ZoneLecture sets the cover beside or above the info block by comparing its own width and
 * height. PochetteLecture draws the square cover and prefers the programme image over the track
 * sleeve, except during an ad.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.emissions.MediaIdEmission
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.ui.emissions.BandeauRelais

/**
 * Width at or above which EcranLecture splits into a playback pane and a side panel; the width
 * measured is the one left after its 16dp horizontal padding, so a 720dp box gives two panes and a
 * 719dp box gives one.
 */
val LARGEUR_PANNEAU = 720.dp

/**
 * Écran de lecture — UNE SEULE pochette, grande :
 *
 *  • en direct : la pochette est la JAQUETTE du titre en cours, avec le
 *    logo de la radio en petit en surimpression ;
 *  • quand la radio relaie une émission : la pochette passe à l'image
 *    de l'émission, le logo de la radio reste en surimpression.
 *
 * Écran large : panneau latéral listant les titres précédents. Sinon,
 * une entrée « titres précédents » sous les commandes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranLecture(
    modele: RadiosViewModel,
    catalogue: Catalogue,
    telecommande: Telecommande,
    ouvrirFiche: (String) -> Unit,
    retour: () -> Unit,
) {
    // Every later read of playback state on this screen uses this one etat, so the screen
    // recomposes on each state change while the lifecycle is started.
    val etat by telecommande.etat.collectAsStateWithLifecycle()
    // Un ÉPISODE de podcast a son propre écran.
    if (MediaIdEmission.estEmission(etat.stationId)) {
        // The episode screen gets its own callback that opens the programme sheet through
        // Navigation, not ouvrirFiche. The return keeps the station layout from also composing.
        EcranLectureEpisode(telecommande, { Navigation.ouvrir(Destination.ficheEmission(it)) }, retour)
        return
    }
    // Both a null stationId and an id the catalogue does not know give a null station.
    val station = (etat.stationId)?.let { catalogue.station(it) }
    // Leaving is done in an effect keyed on station rather than during composition, so retour
    // fires once each time station becomes null. The next line still skips drawing in the
    // meantime.
    LaunchedEffect(station) { if (station == null) retour() }
    if (station == null) return
    // Runs only once a valid station exists, and before the Scaffold is built.
    OuvertureGrille(station)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Lecture", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Retour à la liste",
                        )
                    }
                },
            )
        },
    ) { interieur ->
        BoxWithConstraints(
            Modifier
                .padding(interieur)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("ecran-lecture"),
        ) {
            // Computed once and passed to both layout branches, so the cover and the info block
            // always show the same current information.
            val cours = enCoursDe(station, modele, true)

            // Les commandes : stop, lecture/pause, suivant.
            val commandes: @Composable () -> Unit = {
                val suivant by EtatLecture.suivant.collectAsStateWithLifecycle()
                BandeauRelais()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .testTag("commandes-lecture"),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Stop halts playback through telecommande first and then leaves the screen.
                    IconButton(
                        onClick = { telecommande.arreter(); retour() },
                        Modifier.size(56.dp),
                    ) { Icon(Icons.Filled.Stop, contentDescription = "Stop") }
                    // Bascule lecture / pause.
                    FilledIconButton(
                        onClick = { telecommande.basculer(station) },
                        Modifier.size(64.dp),
                    ) {
                        // Only the icon follows etat.joue; a press calls basculer with the station
                        // in both cases.
                        if (etat.joue) {
                            Icon(
                                painterResource(R.drawable.ic_pause),
                                contentDescription = "Pause",
                                modifier = Modifier.size(32.dp),
                            )
                        } else {
                            Icon(Icons.Filled.PlayArrow, "Reprendre", Modifier.size(32.dp))
                        }
                    }
                    // Suivant, si disponible ; sinon une place vide garde
                    // les boutons centrés.
                    if (suivant) {
                        IconButton(
                            onClick = { telecommande.suivant() },
                            Modifier
                                .size(56.dp)
                                .testTag("bouton-suivant"),
                        ) { Icon(Icons.Filled.SkipNext, contentDescription = "Suivant") }
                    } else {
                        // An empty box the same 56dp size as the skip button keeps the spacedBy
                        // centring the same whether or not skip is shown.
                        Box(Modifier.size(56.dp))
                    }
                }
            }

            // Wide layout: two equally weighted panes with a divider between them; the playback
            // pane leaves out the titles entry because the side panel lists them.
            if (maxWidth >= LARGEUR_PANNEAU) {
                Row(
                    Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Panneau principal — même composition que l'écran étroit.
                    ZoneLecture(
                        station = station, cours = cours,
                        modele = modele, telecommande = telecommande, commandes = commandes,
                        avecTitres = false,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    VerticalDivider()
                    // Panneau latéral : les titres précédents (ou les
                    // programmes pour une radio parlée).
                    Column(Modifier.weight(1f).fillMaxHeight().testTag("panneau-titres-precedents")) {
                        // The heading switches to programmes for a talk station, matching what the
                        // list below shows.
                        Text(
                            if (estRadioParlee(station)) "Programmes" else "Titres précédents",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Weighted so the list takes all the height under the heading.
                        ListeTitresPrecedents(station, modele, Modifier.weight(1f).fillMaxWidth())
                    }
                }
            } else {
                // Narrow layout: avecTitres is true, so the previous-titles entry shows under the
                // controls in place of the side panel.
                ZoneLecture(
                    station = station, cours = cours,
                    modele = modele, telecommande = telecommande, commandes = commandes,
                    avecTitres = true,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/**
 * Zone de lecture — pochette carrée + bloc infos + commandes.
 * Plus large que haute → disposition côte à côte (pochette à gauche,
 * infos à droite, défilement si besoin), sinon → tout empilé et centré
 * horizontalement (défilement si la hauteur est insuffisante).
 */
@Composable
private fun ZoneLecture(
    station: Station,
    cours: InfosEnCours?,
    modele: RadiosViewModel,
    telecommande: Telecommande,
    commandes: @Composable () -> Unit,
    avecTitres: Boolean,
    modifier: Modifier,
) = BoxWithConstraints(modifier) {
    // Shared tail of both arrangements. The top padding of the « plus » entry drops to 4dp when
    // the titles entry sits just above it.
    val entrees: @Composable () -> Unit = {
        // Bandeau d'attente puis entrées (titres précédents si demandés,
        // « plus »).
        BandeauAttente()
        if (avecTitres) EntreeTitresPrecedents(station, modele, Modifier.padding(top = 8.dp))
        EntreePlusLecture(station, Modifier.padding(top = if (avecTitres) 4.dp else 8.dp))
    }
    // The test is strictly wider, so a square box takes the stacked branch.
    if (maxWidth > maxHeight) {
        // The cover fits within 90% of the height and 42% of the width; for example, in an
        // 800×400dp box, min(360, 336) gives 336dp.
        val taillePochette = minOf(maxHeight * 0.9f, maxWidth * 0.42f)
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PochetteLecture(station, cours, taillePochette)
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                BlocEnCours(
                    station, cours, modele, taillePochette, horizontal = false, courante = true,
                    compact = true,
                )
                CartePlaylistProche(telecommande, Modifier.padding(vertical = 4.dp))
                commandes()
                entrees()
            }
        }
    } else {
        // Height kept for the info block, controls and entries: 260 + 180 + 70 = 510dp with
        // titles, and 330dp without.
        val hauteurEntete = 260.dp + (if (avecTitres) 180.dp else 0.dp) + 70.dp
        // The cover gets the height left over, bounded by 96dp and by the smaller of the width and
        // 420dp. For example, 900dp high, 400dp wide and with titles gives 900 − 510 = 390dp; at
        // 500dp high, −10dp is raised to 96dp.
        val taillePochette = (maxHeight - hauteurEntete)
            .coerceIn(96.dp, minOf(maxWidth, 420.dp))
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The column scrolls, so the 96dp minimum can push the content below the fold without
            // clipping it.
            PochetteLecture(station, cours, taillePochette)
            BlocEnCours(
                station, cours, modele, taillePochette, horizontal = true, courante = true,
                compact = true,
            )
            CartePlaylistProche(telecommande, Modifier.padding(vertical = 4.dp))
            commandes()
            entrees()
        }
    }
}

/** Grande pochette carrée : image de l'émission affichée ou jaquette du
    titre, avec le logo de la radio en surimpression quand une image
    existe. */
@Composable
private fun PochetteLecture(station: Station, cours: InfosEnCours?, taille: Dp) {
    // Pendant une PUB, pas d'émission affichée : la pochette revient à
    // la jaquette du titre.
    val diffusion = emissionAffichee(station, cours, z = true).takeUnless { enPub() }
    // An ad or no displayed programme falls back to the track sleeve; image is null when neither
    // exists.
    val image = diffusion?.image ?: cours?.jaquette
    Box(Modifier.size(taille), contentAlignment = Alignment.TopStart) {
        Jaquette(
            jaquette = image,
            s = station,
            modifier = Modifier
                .fillMaxSize()
                .shadow(elevation = 6.dp, shape = RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp)),
        )
        // The logo overlay, a fifth of the cover (60dp on a 300dp cover), is added only over a
        // real image, so it is never drawn twice when Jaquette has no image to show.
        if (image != null) {
            Logo(
                station, Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .size(taille / 5)
                    .clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}
