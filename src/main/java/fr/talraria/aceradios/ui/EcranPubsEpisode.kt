/*
 * The screen lists the ad sections detected in one episode and lets the user listen to each one,
 * contest it, or cancel a contest. EcranPubsEpisode collects several state flows from EtatLecture
 * and from the contestation store of the emissions. It leaves the screen when the playback history
 * no longer holds the requested episode, and otherwise replays the contestations. It then builds a
 * lazy list: a summary item, optional banners for another copy or for a file, and one ElementPub
 * per ad range. SectionPub draws one card per range, and which action button it shows depends on
 * the contest state.
 */
package fr.talraria.aceradios.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.SectionsPubs
import fr.talraria.aceradios.coeur.emissions.VerdictCopie
import fr.talraria.aceradios.lecture.EtatLecture
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Détails des pubs d'un épisode : les sections détectées, chacune avec ses actions
 * d'écoute et de contestation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranPubsEpisode(
    episode: String,
    telecommande: Telecommande,
    retour: () -> Unit,
) {
    val contexte = LocalContext.current
    val emissions = getRadios(contexte).emissions
    val historique by EtatLecture.pubsEpisode.collectAsStateWithLifecycle()
    // Without a contestation store, an empty map flow is collected, so every range of the episode
    // shows as not contested.
    val contestations = emissions.contestations?.plages ?: MutableStateFlow(emptyMap())
    val blocages by contestations.collectAsStateWithLifecycle()
    val copie by EtatLecture.copieAnalyse.collectAsStateWithLifecycle()
    // Only the AUTRE verdict turns on the other-copy banner; any other verdict, or a null one,
    // hides it.
    val copieAutre = copie == VerdictCopie.AUTRE
    val enrichies by EtatLecture.pubsAutreCopie.collectAsStateWithLifecycle()
    val fichier by EtatLecture.pubsFichier.collectAsStateWithLifecycle()
    // Émission de l'épisode en cours, s'il y en a un.
    val episodeEnCours = telecommande.infosEpisode()?.emission
    // This scope belongs to the composition, so coroutines launched through it are cancelled when
    // the screen leaves it.
    val portee = rememberCoroutineScope()

    fun dire(message: String) {
        Toast.makeText(contexte, message, Toast.LENGTH_LONG).show()
    }

    // Si l'historique ne porte plus cet épisode, on quitte l'écran ; sinon on rejoue
    // les contestations.
    val livre = historique?.episode == episode
    // Keyed on the boolean, the effect restarts only when the flag flips. For example, when the
    // history switches to another episode, the flag goes from true to false and retour runs once.
    LaunchedEffect(livre) {
        if (!livre) {
            retour()
            return@LaunchedEffect
        } else {
            // runCatching absorbs any exception thrown by the replay and discards its result, so a
            // failure leaves the screen in place.
            runCatching { emissions.rejouerContestations() }
        }
    }

    val plages = historique?.plages.orEmpty()
    // These are the contested entries for this episode; an absent key gives an empty value, and
    // then no range is marked as contested.
    val contestees = blocages[episode].orEmpty()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Pubs de l'épisode") },
                navigationIcon = {
                    TextButton(onClick = retour) { Text("Retour") }
                },
            )
        },
    ) { marges ->
        LazyColumn(
            modifier =
                Modifier
                    .padding(marges)
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .testTag("ecran-pubs-episode"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                with(PubsResumeItem(plages, portee, contexte, telecommande)) { Content() }
            }
            // Bandeau quand l'analyse porte sur une autre copie de l'épisode.
            if (copieAutre) {
                item {
                    // rememberUpdatedState wraps the latest enriched value in a State, so the item
                    // reads the current value on each recomposition.
                    with(PubsAutreCopieItem(rememberUpdatedState(enrichies))) { Content() }
                }
            }
            // Bandeau pour les pubs détectées dans un fichier.
            if (fichier > 0) {
                item {
                    with(PubsFichierItem(rememberUpdatedState(fichier))) { Content() }
                }
            }
            // Each ad's start time serves as its key. Lazy list keys must be unique, so two ranges
            // that start at the same millisecond cannot both be listed.
            items(plages.size, key = { plages[it].debutMs }) { index ->
                ElementPub(
                    plages[index],
                    contestees,
                    contexte,
                    telecommande,
                    portee,
                    emissions,
                    episodeEnCours.orEmpty(),
                    episode,
                )
            }
        }
    }
}

@Composable
internal fun SectionPub(
    pub: PlagePub,
    contestee: Boolean,
    enAttente: Boolean,
    ecouter: () -> Unit,
    contester: () -> Unit,
    annuler: () -> Unit,
    // Sans `retirer`, le bouton proposé est celui de la contestation.
    retirer: (() -> Unit)? = null,
) {
    // Test tags end with the start time; a range starting at 120000 ms gets "pub-section-120000",
    // and its buttons carry the same suffix.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("pub-section-${pub.debutMs}"),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(text = SectionsPubs.resume(pub), style = MaterialTheme.typography.titleSmall)
            // The note only appears for contested ranges, and enAttente chooses between the
            // pending-send wording and the catalogue-notified wording.
            if (contestee) {
                Text(
                    text = if (enAttente) {
                        "Pas une pub pour vous : plus sautée ici ; en attente d'envoi au catalogue."
                    } else {
                        "Pas une pub pour vous : plus sautée ici ; catalogue prévenu."
                    },
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("pub-contestee-${pub.debutMs}"),
                )
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TextButton(
                    onClick = ecouter,
                    modifier = Modifier.testTag("pub-ecouter-${pub.debutMs}"),
                ) { Text("Écouter") }
                when {
                    contestee ->
                        TextButton(
                            onClick = annuler,
                            modifier = Modifier.testTag("pub-annuler-${pub.debutMs}"),
                        ) { Text("Annuler") }
                    retirer != null ->
                        TextButton(
                            onClick = retirer,
                            modifier = Modifier.testTag("pub-retirer-${pub.debutMs}"),
                        ) { Text("Retirer") }
                    else ->
                        TextButton(
                            onClick = contester,
                            modifier = Modifier.testTag("pub-contester-${pub.debutMs}"),
                        ) { Text("Pas une pub pour vous") }
                }
            }
        }
    }
}
