/*
 * Shows the full description of an emission or an episode as a scrolling page. A description
 * already held in memory appears at once; otherwise it is fetched once for each emission and
 * episode pair. It then shows a title, a subtitle and body text, laid out according to the kind of
 * text received. Taps on links and timestamps in the body set two pieces of local state, and each
 * one opens a confirmation dialog. A link opens in another app only after the user confirms. A
 * timestamp seeks the remote, offers to replay from that point, or does nothing.
 */
package fr.talraria.aceradios.ui.emissions

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.ActionHorodatage
import fr.talraria.aceradios.coeur.emissions.DescriptionHtml
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.FicheEmission
import fr.talraria.aceradios.emissions.ContenuDescription
import fr.talraria.aceradios.emissions.TexteDescription
import fr.talraria.aceradios.ui.Telecommande

/**
 * Page plein écran et défilante affichant la description complète d'une
 * émission ou d'un épisode.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EcranDescription(
    emission: String,
    episode: String,
    telecommande: Telecommande,
    retour: () -> Unit,
) {
    val contexte = LocalContext.current
    // The same `descriptions` store serves both the in-memory lookup and the fetch below.
    val radios = contexte.getRadios()
    // Description déjà en mémoire ; sinon elle est chargée ci-dessous.
    var contenu by remember {
        // `remember` has no keys, so this lookup runs only on the first composition of the screen.
        mutableStateOf(radios.descriptions.enMemoire(emission, episode))
    }
    // Starts true when the description was already in memory, so the loading message never flashes
    // in that case.
    var charge by remember { mutableStateOf(contenu != null) }

    // Keyed on both identifiers, so the effect runs again if either one changes. `charge` becomes
    // true even when `page` returns null, and the screen then switches from "Chargement…" to the
    // "no longer available" message.
    LaunchedEffect(emission, episode) {
        if (contenu == null) {
            contenu = radios.descriptions.page(emission, episode)
        }
        charge = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Description") },
                navigationIcon = {
                    IconButton(onClick = retour) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { interieur ->
        Box(
            Modifier
                .padding(interieur)
                .fillMaxSize()
                .testTag("ecran-description"),
            contentAlignment = Alignment.TopStart,
        ) {
            // A local copy lets the compiler smart-cast the delegated state to non-null for
            // `ContenuPage`.
            val pret = contenu
            // Content comes first. When it is null, `charge` tells a finished load that returned
            // nothing apart from a load still in progress.
            when {
                pret != null -> ContenuPage(pret, telecommande)
                charge ->
                    Text(
                        "Cette description n'est plus disponible.",
                        modifier = Modifier.padding(16.dp),
                    )
                else ->
                    Text(
                        "Chargement…",
                        modifier = Modifier.padding(16.dp),
                    )
            }
        }
    }
}

@Composable
private fun ContenuPage(
    description: ContenuDescription,
    telecommande: Telecommande,
) {
    // Collecting the remote's state makes this page recompose when the station changes, so `meme`
    // and the duration are worked out again.
    val etat by telecommande.etat.collectAsStateWithLifecycle()
    val episode = description.episode
    // Vrai si l'épisode affiché est celui que la télécommande lit.
    val meme =
        episode != null &&
            etat.stationId != null &&
            telecommande.infosEpisode()
                ?.takeIf { it.emission == description.emission.id && it.episode == episode.id } != null
    // The episode's own duration wins when it is positive, for example 1800 s becomes 1 800 000
    // ms. Otherwise, and only while this episode is the one playing, the second value of
    // `position()` is used if it is positive. Failing both, the duration is null.
    val dureeMs = episode?.dureeS?.takeIf { it > 0 }?.let { it * 1000L }
        ?: if (meme) telecommande.position()?.second?.takeIf { it > 0 } else null

    // While `lien` is non-null, the link dialog stays open. While `proposition` is non-null, the
    // listening dialog stays open. Each dialog closes by setting its value back to null.
    var lien by remember { mutableStateOf<String?>(null) }
    var proposition by remember { mutableStateOf<Long?>(null) }

    // The context object is rebuilt only when the known duration or the playing status changes, so
    // the blocks see a new context when either one changes.
    val horodatages = remember(dureeMs, meme) { ContexteHorodatages(dureeMs, meme) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Width is capped at 720 dp on wide screens and fills narrower ones.
        Column(
            modifier = Modifier.widthIn(max = 720.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The title is a non-blank episode title if there is one. An untitled episode gets
            // "Épisode", and with no episode the title is the emission name.
            val titre = episode?.titre?.takeIf { it.isNotBlank() } ?: episode?.let { "Épisode" } ?: description.emission.nom
            // Lets the user select and copy the title and subtitle.
            SelectionContainer {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        titre,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.testTag("description-titre"),
                    )
                    // The emission name is added only for an episode, since otherwise it is
                    // already the title. Nulls and empty strings are dropped before joining with "
                    // · ", so an emission with no known duration may get an empty subtitle.
                    val sousTitre =
                        listOf(
                            episode?.let { description.emission.nom },
                            episode?.date?.let { FicheEmission.date(it) },
                            FicheEmission.duree(episode?.dureeS),
                        ).filterNotNull().filter { it.isNotEmpty() }.joinToString(" · ")
                    Text(
                        sousTitre,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Both text forms are parsed into blocks the same way and share the link and timestamp
            // callbacks. A preview also shows its notice first.
            when (val texte = description.texte) {
                is TexteDescription.Complet ->
                    BlocsDescription(
                        blocs = DescriptionHtml.analyser(texte.html),
                        contexte = horodatages,
                        surLien = { lien = it },
                        surHorodatage = { ms, action -> surHorodatage(ms, action, telecommande) { proposition = it } },
                    )
                is TexteDescription.Apercu -> {
                    // The notice is shown above the preview text so the reader knows the text is
                    // partial.
                    Text(
                        texte.mention,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.tertiary,
                        modifier = Modifier.testTag("description-mention"),
                    )
                    BlocsDescription(
                        blocs = DescriptionHtml.analyser(texte.texte),
                        contexte = horodatages,
                        surLien = { lien = it },
                        surHorodatage = { ms, action -> surHorodatage(ms, action, telecommande) { proposition = it } },
                    )
                }
                TexteDescription.Aucun ->
                    Text(
                        if (episode != null) "Cet épisode n'a pas de description." else "Cette émission n'a pas de description.",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.testTag("description-aucune"),
                    )
                TexteDescription.EpisodeAbsent ->
                    Text(
                        "Cet épisode n'est plus dans le flux de l'éditeur : sa description n'est pas disponible.",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.testTag("description-episode-absent"),
                    )
                TexteDescription.Indisponible ->
                    Text(
                        "La description n'a pas pu être lue (réseau indisponible ?). Rouvrez la page avec du réseau.",
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.testTag("description-indisponible"),
                    )
            }
        }
    }

    // The dialogs are placed after the page column and appear over it. Each one gets a callback
    // that clears its own state.
    lien?.let { url -> LienAConfirmer(url) { lien = null } }
    // The setter is passed along, so calling it with null from the dialog closes the dialog.
    proposition?.let { ms -> ProposerEcoute(episode, telecommande, description, ms) { proposition = it } }
}

// Dialogue proposant d'écouter à partir d'un repère horaire.
@Composable
private fun ProposerEcoute(
    episode: Episode?,
    telecommande: Telecommande,
    description: ContenuDescription,
    ms: Long,
    proposition: (Long?) -> Unit,
) {
    // Confirming replays the emission and episode, then seeks only when `ms` is positive, so a
    // timestamp of 0 starts from the beginning without a seek. The seek comes after `rejouer`, so
    // it targets the episode just started. The body is the episode title, or empty, then a line
    // break and the emission name.
    AlertDialog(
        onDismissRequest = { proposition(null) },
        title = { Text("Écouter à partir de ${FicheEmission.position(ms)} ?") },
        text = { Text((episode?.titre ?: "") + "\n" + description.emission.nom) },
        confirmButton = {
            TextButton(
                onClick = {
                    telecommande.rejouer(description.emission, episode)
                    if (ms > 0) telecommande.allerA(ms)
                    proposition(null)
                },
            ) { Text("Écouter") }
        },
        dismissButton = { TextButton(onClick = { proposition(null) }) { Text("Annuler") } },
    )
}

/**
 * Turns a timestamp tap into an action. ALLER seeks the remote straight away, PROPOSER stores the
 * position so the listening dialog opens, and AUCUNE does nothing. The `when` covers every case of
 * the enum.
 */
private fun surHorodatage(
    ms: Long,
    action: ActionHorodatage,
    telecommande: Telecommande,
    proposition: (Long) -> Unit,
) {
    when (action) {
        ActionHorodatage.ALLER -> telecommande.allerA(ms)
        ActionHorodatage.PROPOSER -> proposition(ms)
        ActionHorodatage.AUCUNE -> Unit
    }
}

// Un lien n'est ouvert qu'après une confirmation qui montre son adresse.
@Composable
private fun LienAConfirmer(
    adresse: String,
    fermer: () -> Unit,
) {
    // The context is read during composition because the click handler below is not composable.
    val contexte = LocalContext.current
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Ouvrir ce lien ?") },
        text = {
            SelectionContainer {
                Text(adresse)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    try {
                        // The BROWSABLE category limits the intent to activities that accept
                        // browsable links. NEW_TASK allows starting from a context that may not be
                        // an Activity. The dialog closes whether or not an app was found.
                        contexte.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(adresse))
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    } catch (_: ActivityNotFoundException) {
                        // Aucune application ne peut ouvrir le lien : ignoré.
                    }
                    fermer()
                },
                modifier = Modifier.testTag("description-ouvrir"),
            ) { Text("Ouvrir") }
        },
        dismissButton = {
            TextButton(onClick = fermer) { Text("Annuler") }
        },
    )
}
