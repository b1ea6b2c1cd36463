package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.coeur.emissions.LienInstant
import fr.talraria.aceradios.coeur.emissions.LigneEpisode
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.emissions.CibleProbleme
import fr.talraria.aceradios.ui.BarreLecture
import fr.talraria.aceradios.ui.signalement.DemandeProbleme
import fr.talraria.aceradios.ui.signalement.MenuProbleme
import kotlinx.coroutines.launch

/** Largeur à partir de laquelle la fiche passe en mise en page large. */
private val LARGE = 600.dp

/**
 * La fiche d'une émission : ses épisodes, sous un en-tête.
 *
 * Libellé de repli quand l'émission n'est plus au catalogue.
 *
 * @param instant l'instant demandé par un lien : l'épisode visé s'ouvre d'emblée.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranFicheEmission(
    id: String,
    retour: () -> Unit,
    instant: LienInstant? = null,
) {
    val radios = LocalContext.current.radios
    // Looked up once per id; a later catalogue change is not seen until the id changes.
    val emission = remember(id) { radios.emissions.trouver(id) }

    // Rejoue les problèmes en attente ; un échec est ignoré.
    LaunchedEffect(Unit) { runCatching { radios.problemes.rejouer() } }

    // États sauvés le temps des rotations.
    val extraits = rememberSaveable { mutableStateOf(false) }
    val relire = rememberSaveable { mutableIntStateOf(0) }
    // Only the first composition seeds the open episode from the link. After that the saved value
    // wins, so a rotation keeps the choice and closing the sheet stays closed.
    val ouvert = rememberSaveable { mutableStateOf(instant?.cle) }
    val hote = remember { SnackbarHostState() }
    val portee = rememberCoroutineScope()
    // Remembered against the scope so the header gets the same lambda on every recomposition.
    val annoncer: (String, () -> Unit) -> Unit = remember(portee) {
        { message, annuler ->
            portee.launch { annonce(hote, message, annuler) }
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { titreEmission(emission) },
                navigationIcon = { boutonRetour(retour) },
                actions = { actionsEmission(emission) },
            )
        },
        bottomBar = { BarreLecture() },
        snackbarHost = { SnackbarHost(hote) },
    ) { marges ->
        Box(Modifier.padding(marges).fillMaxSize().testTag("fiche-emission")) {
            // Leaving the Box lambda early means nothing else is drawn, not even the top bar
            // actions' content.
            if (emission == null) {
                Text(
                    "Cette émission n'est plus au catalogue.",
                    modifier = Modifier.padding(16.dp),
                )
                return@Box
            }
            val emissionId = emission.id
            // Keyed on the emission id, so a new emission starts back at null and shows the
            // spinner until chargerFlux fills it.
            val flux = remember(emissionId) { mutableStateOf<CopieFlux?>(null) }
            // Keyed on the emission and on relire, so bumping relire from the header reloads the
            // feed without leaving the screen.
            LaunchedEffect(emissionId, relire.intValue) {
                chargerFlux(radios, emission, relire, flux)
            }
            // Matched on the id argument; null means the emission is not followed, which is what
            // the flag passed to the sheet reflects.
            val suivi = radios.suivisEmissions.suivis
                .collectAsStateWithLifecycle()
                .value
                .firstOrNull { it.id == id }
            val lecture = flux.value
            // A null feed means loading is still under way.
            if (lecture == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                return@Box
            }
            // Recomputed only when the feed, the follow state or the extracts toggle changes.
            val lignes = remember(lecture, suivi, extraits.value) {
                FicheEmission.lignes(lecture, suivi, extraits.value)
            }
            val entete = @Composable {
                EnteteFiche(
                    e = emission,
                    copie = lecture,
                    suivi = suivi,
                    extraits = extraits.value,
                    changerExtraits = { extraits.value = it },
                    relire = { relire.intValue++ },
                    onMarquage = annoncer,
                )
            }
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // En large, la liste garde une largeur de lecture, centrée.
                val largeur = if (maxWidth > LARGE) {
                    // The width is capped and centred. On an 840dp screen, the list takes 600dp
                    // with 120dp free on each side.
                    Modifier.width(LARGE).align(Alignment.TopCenter)
                } else {
                    Modifier.fillMaxWidth()
                }
                ListeEpisodes(
                    emission = emission,
                    lignes = lignes,
                    flux = lecture,
                    modifier = largeur.fillMaxHeight(),
                    entete = entete,
                    alOuvrir = { ouvert.value = it },
                )
            }
            // Le détail de l'épisode ouvert, s'il figure encore dans la liste.
            ouvert.value?.let { cle ->
                val ligne = lignes.firstOrNull { it.episode.id == cle } ?: return@let
                FeuilleEpisode(
                    emission,
                    ligne,
                    suivi != null,
                    instant,
                    { ouvert.value = null },
                )
            }
        }
    }
}

/**
 * La liste des épisodes, sous un en-tête facultatif.
 */
@Composable
private fun ListeEpisodes(
    emission: Emission,
    lignes: List<LigneEpisode>,
    flux: CopieFlux,
    modifier: Modifier,
    entete: (@Composable () -> Unit)? = null,
    alOuvrir: (String) -> Unit,
) {
    LazyColumn(modifier.testTag("liste-episodes")) {
        if (entete != null) item { entete() }
        // An empty list still shows the header above the empty message.
        if (lignes.isEmpty()) item { listeVide(emission, flux) }
        // La clé garde l'identité d'une ligne quand l'ordre bouge.
        items(lignes.size, key = { lignes[it].episode.id }) { rang ->
            LigneEpisodeFiche(emission, lignes[rang]) { alOuvrir(lignes[rang].episode.id) }
        }
    }
}

/** Annonce [message] avec un bouton « Annuler » qui lance [annuler]. */
private suspend fun annonce(hote: SnackbarHostState, message: String, annuler: () -> Unit) {
    if (hote.showSnackbar(message, actionLabel = "Annuler") == SnackbarResult.ActionPerformed) annuler()
}

/** Le titre de la barre : le nom de l'émission, sur une ligne. */
@Composable
private fun titreEmission(e: Emission?) {
    Text(e?.nom ?: "Émission", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

@Composable
private fun boutonRetour(retour: () -> Unit) {
    IconButton(onClick = retour) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour") }
}

/** Le menu de l'émission : signaler un problème sur elle ou sur son image. */
@Composable
private fun RowScope.actionsEmission(e: Emission?) {
    if (e != null) MenuProbleme(DemandeProbleme(e.id, null, e.nom, listOf(CibleProbleme.EMISSION, CibleProbleme.POCHETTE)))
}

/**
 * Charge la copie du flux : la fiche relue sur le réseau, ou à défaut la copie gardée. [relire] ne
 * sert qu'à relancer ce chargement quand il avance.
 */
private suspend fun chargerFlux(radios: RadiosApp, e: Emission, relire: MutableIntState, flux: MutableState<CopieFlux?>) {
    flux.value = runCatching { radios.emissions.fiche(e) }.getOrNull() ?: radios.emissions.copie(e.id)
}

/** Le message d'une liste d'épisodes vide, selon l'état de la copie. */
@Composable
private fun listeVide(e: Emission, flux: CopieFlux) {
    Text(
        FicheEmission.videDe(e, flux),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(16.dp).testTag("fiche-vide"),
    )
}
