package fr.talraria.aceradios.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.MenuObjet
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Demande d'informations fournie aux menus des lignes — `null` par défaut. */
val LocalInformations = compositionLocalOf<DemandeInfos?> { null }

/**
 * HH is the 24-hour clock.
 */
private val DATE_HEURE: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")

/**
 * Ouvre la page « Informations » sur appui long. Si [clic] est fourni, il est joué au clic simple et
 * l'appui long passe par `combinedClickable` ; sinon l'appui long est détecté en `pointerInput`, avec
 * une action sémantique d'appui long pour l'accessibilité.
 */
fun Modifier.informationsAuLongAppui(d: () -> DemandeInfos, clic: (() -> Unit)? = null): Modifier =
    if (clic != null) {
        // The label names the long-press action for accessibility services.
        combinedClickable(onLongClickLabel = "Informations",
            onLongClick = { Informations.ouvrir(d()) }, onClick = clic)
    } else {
        // d is called only when the press happens, so the request is built at that moment, not at
        // composition.
        pointerInput(Unit) { detectTapGestures(onLongPress = { Informations.ouvrir(d()) }) }
            .semantics {
                // Returning true reports the accessibility action as handled.
                onLongClick(label = "Informations") { Informations.ouvrir(d()); true }
            }
    }

/** Bouton « Informations » : ouvre la page sur la demande fournie par [d]. */
@Composable
fun BoutonInformations(d: () -> DemandeInfos, modifier: Modifier = Modifier) {
    IconButton(
        onClick = { Informations.ouvrir(d()) },
        modifier = modifier.size(32.dp).testTag("bouton-informations"),
    ) {
        Icon(Icons.Filled.Info, contentDescription = "Informations",
            tint = LocalVoyantColors.current.atténué.fond)
    }
}

/**
 * Menu « ⋮ » du titre décrit par [d], limité à l'entrée « Informations » ; [d] est fourni aux lignes
 * via [LocalInformations]. Rien n'est affiché si le titre est vide.
 */
@Composable
private fun MenuInformations(d: DemandeInfos) {
    CompositionLocalProvider(LocalInformations provides d) {
        // The provider stays in place even when nothing is shown, so lines below still get d.
        if (d.titre.isNotBlank()) MenuTitre(d.artiste, d.titre, d, exclus = setOf(MenuObjet.Entree.INFORMATIONS))
    }
}

/**
 * Hôte des informations : affiche [PageInformations] tant qu'une demande est en cours dans
 * [Informations], et l'efface à la fermeture.
 */
@Composable
fun HoteInformations(modele: RadiosViewModel) {
    Informations.demande.collectAsStateWithLifecycle().value?.let { infos ->
        val fermer = remember { { Informations.demande.value = null } }
        PageInformations(infos, modele, fermer)
    }
}

/** Date et heure d'un instant Unix (en secondes), en heure locale. */
fun dateHeure(s: Long): String =
    Instant.ofEpochSecond(s).atZone(ZoneId.systemDefault()).format(DATE_HEURE)

/** Taille lisible en octets (Ko/Mo). */
fun octets(n: Long): String = when {
    // Locale.FRANCE gives a decimal comma: 1572864 bytes gives "1,5 Mo".
    n >= 1024L * 1024 -> String.format(Locale.FRANCE, "%.1f Mo", n / (1024.0 * 1024))
    // Integer division truncates, so 1536 bytes gives "1 Ko" and 1023 bytes falls to the "o" case.
    n >= 1024L -> "${n / 1024} Ko"
    else -> "$n o"
}

/**
 * Page « Informations » : dialogue plein écran avec une barre « Informations » et un bouton Fermer.
 * Le corps présente un [Rubrique] par [OngletInfos] (titre / lecture / synchro).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageInformations(d: DemandeInfos, modele: RadiosViewModel, fermer: () -> Unit) {
    // Without usePlatformDefaultWidth = false the dialog keeps the platform width and the Scaffold
    // cannot fill the screen.
    Dialog(onDismissRequest = fermer, properties = DialogProperties(usePlatformDefaultWidth = false)) {
    Scaffold(
        modifier = Modifier.fillMaxSize().testTag("page-informations"),
        topBar = {
            TopAppBar(
                title = { Text("Informations") },
                actions = {
                    IconButton(onClick = fermer) { Icon(Icons.Filled.Close, contentDescription = "Fermer") }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Rubrics follow the declaration order of OngletInfos; a new entry also needs a branch
            // in Rubrique.
            OngletInfos.entries.forEach { Rubrique(it, d, modele) }
        }
    }
    }
}

/** Rubrique d'un onglet : ses champs en [FlowRow], deux par ligne au plus. */
@Composable
fun Rubrique(o: OngletInfos, d: DemandeInfos, modele: RadiosViewModel) {
    FlowRow(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), maxItemsInEachRow = 2) {
        when (o) {
            OngletInfos.TITRE -> RubriqueTitre(d)
            OngletInfos.LECTURE -> RubriqueLecture(d)
            OngletInfos.SYNCHRO -> RubriqueSynchro(d, modele)
        }
    }
}

/**
 * Un champ libellé/valeur, « inconnu » si la valeur manque — moitié de largeur, ou pleine largeur
 * s'il est marqué `pleine` ou dépasse 28 caractères.
 */
@Composable
fun Info(libelle: String, valeur: String?, pleine: Boolean = false) {
    // A blank string is treated like null, so "  " shows "inconnu".
    val texte = valeur?.takeIf { it.isNotBlank() } ?: "inconnu"
    // 0.49 rather than 0.5 leaves room for the end padding so two fields share a row; with
    // maxItemsInEachRow = 2 a row never takes a third. A 29-character value takes a full row.
    Column(Modifier.fillMaxWidth(if (pleine || texte.length > 28) 1f else 0.49f)
        .padding(end = 8.dp).semantics(mergeDescendants = true) { contentDescription = "$libelle : $texte" }, Arrangement.Top, Alignment.Start) {
        Text(libelle, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(texte, style = MaterialTheme.typography.bodyMedium)
    }
}
