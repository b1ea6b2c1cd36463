/*
 * Builds the listening-tools screen for the station the remote currently reports as playing.
 * EcranPlusLecture collects the remote's state, resolves its station id through the catalogue, and
 * backs out when no station results. Otherwise it hosts ContenuPlusLecture in a scrollable
 * scaffold. ContenuPlusLecture reads shared flows from EtatLecture and JournalPrechargement to
 * choose what to show. Its ad chips only post signals back through EtatLecture, so the screen
 * itself holds no state beyond what those flows provide.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.Catalogue
import fr.talraria.aceradios.coeur.RaisonAttente
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.lecture.JournalPrechargement

fun resumePlusLecture(s: Station): String {
    // Résumé générique, identique pour toutes les stations.
    return "Reconnaître le titre, pub, playlist de la radio, minuterie"
}

const val TITRE_PLUS_LECTURE = "Outils d'écoute"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranPlusLecture(
    modele: RadiosViewModel,
    c: Catalogue,
    telecommande: Telecommande,
    retour: () -> Unit,
) {
    val etat by telecommande.etat.collectAsStateWithLifecycle()
    // Null either when no station id is set or when the catalogue does not know the id; both cases
    // lead to the back navigation below.
    val station = etat.stationId?.let { c.station(it) }
    // Sans station courante, l'écran n'a rien à montrer : on revient en arrière.
    LaunchedEffect(station) { if (station == null) retour() }
    // The early return keeps the scaffold from composing with a null station. Because the effect
    // is keyed on station, retour runs once each time station becomes null, not on every
    // recomposition.
    if (station == null) return

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(TITRE_PLUS_LECTURE) },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { marges ->
        Column(
            modifier = Modifier
                .padding(marges)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
                .testTag("plus-lecture"),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Called directly inside the Column, so every element it emits is centred and spaced
            // 4dp apart by this Column's settings.
            ContenuPlusLecture(station, modele, telecommande)
        }
    }
}

/**
 * Contenu de l'écran « Outils d'écoute » pour la station [s] : reconnaissance
 * du titre, gestion des pubs, playlist de la radio, préchargement et minuterie.
 */
@Composable
internal fun ContenuPlusLecture(
    s: Station,
    modele: RadiosViewModel,
    telecommande: Telecommande,
) {
    // Null when no wait is in progress; the null-safe comparisons below then evaluate to false.
    val etat by EtatLecture.attente.collectAsStateWithLifecycle()
    Text(s.nom, style = MaterialTheme.typography.titleMedium)
    BandeauAttente()
    ReconnaitreOuIdentifier(s, modele)
    // Pendant une attente publicitaire non accrochée, on peut déclarer que ce
    // n'est pas une pub ; sinon, on propose de signaler une pub si c'est possible.
    val contexte = LocalContext.current
    val pileCette = getRadios(contexte)
    val messagePub by EtatLecture.messagePub.collectAsStateWithLifecycle()
    // With etat null, etat?.accroche == false is null == false, which is false, so the first chip
    // appears only for an actual ad wait whose accroche is exactly false.
    if (etat?.raison == RaisonAttente.PUB && etat?.accroche == false) {
        AssistChip(
            onClick = { EtatLecture.pasUnePub.tryEmit(Unit) },
            label = { Text("Déclarer l'écoute incorrecte") },
        )
    } else if (pileCette.publicites.peutSignaler()) {
        AssistChip(
            onClick = { EtatLecture.signalerPub.tryEmit(Unit) },
            label = { Text("Signaler une pub") },
        )
    }
    // Shown only while the flow holds a non-null message.
    messagePub?.let {
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    BoutonPlaylistRadio(s)
    // Préchargement : le libellé résout l'id vers le nom via le catalogue,
    // ou garde l'id s'il est inconnu.
    val preTap by JournalPrechargement.etat.collectAsStateWithLifecycle()
    val markRadio = getRadios(contexte)
    // Keyed on markRadio, so the resolver lambda is rebuilt only when getRadios returns a
    // different object. If the catalogue is not loaded yet, the id is also shown as is.
    val libelle = preTap.libelle(remember(markRadio) {
        { id: String -> markRadio.catalogue.catalogue?.station(id)?.nom ?: id }
    })
    Text(
        libelle,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
    )
    // Placed last, so the timer sits below the preload line.
    BoutonMinuterie()
}
