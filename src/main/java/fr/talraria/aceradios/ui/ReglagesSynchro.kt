/*
 * Two settings cards for syncing with the account. CarteSynchro collects the sync switch, the sync
 * status and the linked device from flows and turns them into one status line. It offers three
 * buttons: sync now, export to a JSON file, and import from one; both file actions do their stream
 * I/O on Dispatchers.IO and put the outcome in a local message. CartePodcastsSynchro collects the
 * podcast-sync UI state and refreshes it once when it enters the screen. It takes the user's
 * consent through a switch and asks for confirmation, through a dialog held in local state, before
 * erasing.
 */
package fr.talraria.aceradios.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Carte des réglages : synchronisation avec le compte et sauvegarde dans
 * un fichier JSON (même format que le site et le programme de poste).
 */
@Composable
fun CarteSynchro(model: RadiosViewModel) {
    val ctx = LocalContext.current
    val radios = ctx.getRadios()
    val actif by radios.reglages.synchro.collectAsStateWithLifecycle()
    val etat by radios.synchro.affiche.collectAsStateWithLifecycle()
    val appareil by model.appareil.collectAsStateWithLifecycle()
    // Linked only means a device object exists. The "preferences" right is checked separately, and
    // a null device or null rights list both give false through the == true comparison.
    val relie = appareil != null
    val droit = appareil?.droits?.contains("preferences") == true

    val scope = rememberCoroutineScope()
    // Holds the outcome of the last import or export; null hides the text at the bottom of the
    // card. Because it is only remembered, it resets when the card leaves composition.
    var message by remember { mutableStateOf<String?>(null) }

    // Fichiers : import/export de la sauvegarde JSON.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The coroutine runs in the composition's scope, so it is cancelled if the card leaves the
        // screen mid-transfer.
        scope.launch {
            // The whole try expression is assigned, so the message becomes either the summary or
            // the error text.
            message = try {
                val texte = withContext(Dispatchers.IO) {
                    // openInputStream can return null; the elvis then throws via error(), and the
                    // catch below shows that exception's message.
                    ctx.contentResolver.openInputStream(uri)?.use {
                        it.readBytes().toString(Charsets.UTF_8)
                    } ?: error("lecture impossible")
                }
                // The import result is destructured in order as favourite, title and listen
                // counts, and all three go into the summary.
                val (f, t, e) = radios.synchro.importer(texte)
                "Importé : $f favoris, $t titres, $e écoutes (rien n'a été retiré)."
            } catch (ex: Throwable) {
                // Falls back to a generic text when the exception has no message.
                ex.message ?: "Fichier illisible."
            }
        }
    }
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            message = try {
                // The JSON is built before switching dispatchers; only the write to the chosen URI
                // runs on IO.
                val json = radios.synchro.exporter()
                withContext(Dispatchers.IO) {
                    // A null output stream is turned into an exception here, so it ends up in the
                    // "Sauvegarde impossible" message like any other failure.
                    ctx.contentResolver.openOutputStream(uri)?.use {
                        it.write(json.toByteArray(Charsets.UTF_8))
                    } ?: error("écriture impossible")
                }
                "Sauvegarde enregistrée."
            } catch (ex: Throwable) {
                "Sauvegarde impossible : ${ex.message}"
            }
        }
    }

    Carte("Synchronisation et sauvegarde") {
        Text(
            "Favoris, titres aimés, historique d'écoute et des titres, " +
                "pochettes choisies (leur adresse, jamais l'image) et " +
                "empreintes apprises sont échangés avec les autres appareils " +
                "de votre compte. Ce téléphone garde toujours sa copie " +
                "complète et marche sans compte : il n'efface rien, sauf une " +
                "suppression faite sur un autre de vos appareils.",
            style = MaterialTheme.typography.bodySmall,
        )
        Interrupteur("Synchroniser avec mon compte", actif) {
            // The setting is stored first. Only switching on starts an immediate sync; switching
            // off triggers nothing here.
            radios.reglages.changerSynchro(it)
            if (it) scope.launch { radios.synchro.synchroniser() }
        }
        // The first matching branch wins, so order decides precedence. An unlinked phone shows the
        // linking hint even if the switch is on. An error is shown only when no sync is running
        // and the site has not stopped sync.
        val ligneEtat = when {
            !relie -> "Téléphone non relié à un compte : Réglages → Appareil → Se connecter avec mon compte."
            !droit -> "Ce téléphone n'est pas relié par un compte (droit « preferences » absent)."
            !actif -> "Synchronisation désactivée sur ce téléphone."
            etat.enCours -> "Synchronisation…"
            !etat.actif -> "Synchronisation arrêtée dans « Mon compte » sur le site : rien n'est échangé."
            etat.erreur != null -> "Dernier essai : ${etat.erreur}."
            // derniere is in seconds and Date wants milliseconds, hence * 1000: 1_700_000_000
            // becomes 1_700_000_000_000. etat is a delegated property and cannot be smart-cast,
            // which is why !! follows the null check.
            etat.derniere != null -> "Synchronisé à " +
                DateFormat.getTimeInstance(DateFormat.SHORT)
                    .format(Date(etat.derniere!! * 1000)) +
                " · ${etat.elements} éléments."
            else -> "Pas encore synchronisé."
        }
        Text(ligneEtat, style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Manual sync needs the switch on and the right present, and is disabled while a sync
            // is running. The two file buttons below are always enabled.
            OutlinedButton(
                onClick = { scope.launch { radios.synchro.synchroniser() } },
                enabled = actif && droit && !etat.enCours,
            ) { Text("Synchroniser maintenant") }
            OutlinedButton(onClick = {
                exporter.launch("radios-ace-sauvegarde.json")
            }) { Text("Sauvegarder (fichier)") }
            OutlinedButton(onClick = {
                importer.launch(arrayOf("application/json", "text/plain", "*/*"))
            }) { Text("Importer une sauvegarde") }
        }
        Text(
            "La sauvegarde (fichier JSON, même format que le site et le " +
                "programme de poste) ne contient aucun secret ; l'importer " +
                "ajoute sans rien retirer.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Synchronisation des podcasts (émissions suivies, état d'écoute des
 * épisodes, file d'écoute) avec les autres appareils du compte. Réglage
 * propre à ce téléphone.
 */
@Composable
fun CartePodcastsSynchro() {
    val ctx = LocalContext.current
    val radios = ctx.getRadios()
    val ui by radios.synchroPodcasts.ui.collectAsStateWithLifecycle()
    // Controls whether the erase confirmation dialog is shown.
    var confirmer by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { radios.synchroPodcasts.rafraichir() }

    Carte("Podcasts sur mes autres appareils") {
        Text(
            "Retrouver ici et sur vos autres appareils les émissions " +
                "suivies, l'état d'écoute de chaque épisode (écouté, " +
                "position, appareil) et la file d'écoute. " +
                "Réglage propre à ce téléphone : désactivé, rien n'est " +
                "observé, envoyé ni appliqué. Les flux privés (avec un " +
                "jeton) ne sont jamais envoyés.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Consent has three states: null (never asked), false and true. Only true checks the
        // switch, so "never asked" and "refused" look the same on the switch and are told apart by
        // the status text.
        val coche = ui.consentement == true
        Interrupteur(
            "Synchroniser mes podcasts",
            coche,
        ) { radios.synchroPodcasts.repondre(it) }

        Text(
            when {
                // The branches are checked in order. An old site is reported before a server-side
                // cutoff, and the final counts default to 0 when the public state is null.
                !ui.possible -> "Disponible quand ce téléphone est relié " +
                    "à un compte (droit « preferences ») et que la " +
                    "synchronisation du compte est active."
                ui.consentement == null -> "Pas encore demandé : rien ne part."
                ui.consentement == false -> "Désactivé : rien ne part."
                ui.`public`?.ancienSite == true -> "Le site ne gère pas " +
                    "encore les podcasts : le reste de la synchronisation " +
                    "continue, nouvel essai dans un jour."
                ui.`public`?.serveurActif == false -> "Coupé dans " +
                    "« Mon compte » sur le site : rien n'est échangé."
                else -> "${ui.`public`?.emissions ?: 0} émissions suivies, " +
                    "${ui.`public`?.episodes ?: 0} épisodes relayés."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        val nonRelayees = ui.`public`?.nonRelayees
        // The list appears only when it is non-empty and consent is true, so nothing shows while
        // sync is off.
        if (!nonRelayees.isNullOrEmpty() && ui.consentement == true) {
            Text(
                "Non relayées (adresse privée ou hors ASCII, elles restent " +
                    "ici) : ${nonRelayees.joinToString(", ")}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { confirmer = true },
                enabled = ui.consentement != null,
            ) { Text("Tout effacer") }
        }
        Text(
            "Efface les dates et les états gardés par ce téléphone pour " +
                "la synchronisation et la coupe ; vos émissions suivies et " +
                "votre file restent. La copie sur le site s'efface dans " +
                "« Mon compte » (« Effacer la copie sur le site »).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    if (confirmer) {
        // Dismissing and cancelling only close the dialog. Confirming hides it and then calls
        // effacer, which is the only path to erasing.
        AlertDialog(
            onDismissRequest = { confirmer = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmer = false
                    radios.synchroPodcasts.effacer()
                }) { Text("Tout effacer") }
            },
            dismissButton = {
                TextButton(onClick = { confirmer = false }) { Text("Annuler") }
            },
            title = { Text("Tout effacer ?") },
            text = {
                Text(
                    "Les dates et les états gardés par ce téléphone pour " +
                        "la synchronisation et la coupe seront effacés. " +
                        "Vos émissions suivies et votre file resteront. " +
                        "La copie sur le site reste à effacer dans " +
                        "« Mon compte ».",
                )
            },
        )
    }
}
