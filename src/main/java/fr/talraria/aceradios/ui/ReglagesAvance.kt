/*
 * Builds three settings cards as composables: an about card with version, credits, links, a
 * licences dialog and the built-in update controls; an advanced card with unrecognised shares, the
 * sound diagnostic and the preload log; and a card explaining how to make the app show up in the
 * ANDROID_AUTO package. Visible state comes from flows collected with collectAsStateWithLifecycle,
 * so each card recomposes when the view model or the shares journal emits. Local toggles live in
 * remember or rememberSaveable. Buttons call the view model, DiagnosticAudio or the clipboard
 * directly, and the Android Auto card starts activities with the failure swallowed.
 */
package fr.talraria.aceradios.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.CanalVersion
import fr.talraria.aceradios.lecture.DiagnosticAudio
import fr.talraria.aceradios.lecture.JournalPrechargement
import fr.talraria.aceradios.maj.Etape
import fr.talraria.aceradios.radios
import fr.talraria.aceradios.ui.demarrage.EntreeQuestionsDemarrage

// Paquet d'Android Auto, cf. CarteAndroidAuto.
private const val ANDROID_AUTO = "com.google.android.projection.gearhead"

/**
 * Opened only from LiensAPropos, through the composition's UriHandler.
 */
private const val LIEN_SITE = "https://radio.example/"

/**
 * Public, unlike LIEN_SITE, so code outside this file can reach it.
 */
const val LIEN_CODE_SOURCE = "https://git.example/auteur/radios.android"

// Pied de page « À propos » : version, crédits des bibliothèques, liens, licences et mise à jour.
@Composable
fun CarteAPropos(modele: RadiosViewModel) {
    Carte("À propos") {
        // Le canal bêta est signalé à côté de la version.
        val canal by modele.miseAJour.canal.collectAsStateWithLifecycle()
        // The version line is recomposed whenever the channel flow emits, and the beta suffix is
        // appended only when it equals CanalVersion.BETA; any other channel shows the bare
        // version.
        Text(
            "acé webRadio 2026.12.01.3" + if (canal == CanalVersion.BETA) " (bêta)" else "",
            modifier = Modifier.testTag("version-a-propos"),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text("Radios et podcasts", style = MaterialTheme.typography.titleSmall)
        Text(
            stringResource(R.string.marque),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Les titres sont lus seulement pour la station écoutée : dans le flux " +
                "(ICY, ID3) ou auprès du site de la radio, comme son propre lecteur, " +
                "au plus une fois toutes les 30 s.",
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Logiciel libre, licence AGPL-3.0-or-later, © 2026 Camille Martin. " +
                "Bibliothèques : AndroidX, Jetpack Compose, Media3, Coil, kotlinx (Apache-2.0). " +
                "Empreintes audio : Chromaprint (MIT) et libswresample (LGPL-2.1 ou ultérieure), portés en Kotlin.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // rememberSaveable keeps the dialog open across configuration changes; LiensAPropos can
        // only set it to true, and only the dialog's dismiss callback sets it back to false.
        var licencesAffichees by rememberSaveable { mutableStateOf(false) }
        LiensAPropos(ouvrirLicences = { licencesAffichees = true })
        if (licencesAffichees) {
            DialogueLicences({ licencesAffichees = false })
        }
        // These three entries and the update block come after the links, so they render below them
        // inside the same Carte.
        EntreeQuoiDeNeuf()
        EntreeQuestionsDemarrage()
        MiseAJourIntegree(modele)
    }
}

// Les trois liens du pied de page : site, licences (boîte dédiée) et code source.
// FlowRow : sur écran étroit, ils passent à la ligne plutôt que de mordre sur le bord.
@Composable
private fun LiensAPropos(ouvrirLicences: () -> Unit) {
    // The handler is read during composition because composition locals cannot be read inside the
    // onClick lambdas.
    val uriHandler = LocalUriHandler.current
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = { runCatching { uriHandler.openUri(LIEN_SITE) } },
            modifier = Modifier.testTag("a-propos-site"),
        ) { Text("Site officiel") }
        OutlinedButton(
            onClick = ouvrirLicences,
            modifier = Modifier.testTag("a-propos-licences"),
        ) { Text("Licences des outils utilisés") }
        OutlinedButton(
            onClick = { runCatching { uriHandler.openUri(LIEN_CODE_SOURCE) } },
            modifier = Modifier.testTag("a-propos-code"),
        ) { Text("Code source") }
    }
}

// Mise à jour intégrée : activer demande confirmation, désactiver s'applique aussitôt. La réception
// bêta et la recherche manuelle n'apparaissent que lorsque l'intégrée est active.
@Composable
private fun MiseAJourIntegree(modele: RadiosViewModel) {
    // The switch always shows the stored flag, so when turning it on, it stays off until the
    // dialog is confirmed. Turning it off writes false straight away.
    val integree by modele.miseAJour.integree.collectAsStateWithLifecycle()
    // Kept with rememberSaveable so a pending confirmation survives a rotation.
    var confirmation by rememberSaveable { mutableStateOf(false) }
    Interrupteur("Mise à jour intégrée", integree) { activer ->
        if (activer) confirmation = true else modele.miseAJour.changerIntegree(false)
    }
    Text(
        if (integree) {
            "L'application cherche elle-même ses nouvelles versions sur radio.example (au plus une fois par jour)."
        } else {
            "Désactivée : les nouvelles versions arrivent par votre magasin d'applications " +
                "(F-Droid, IzzyOnDroid, Obtainium) ou par la page de téléchargement du site."
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Dismissing by back or outside tap and pressing Cancel both only close the dialog;
    // changerIntegree(true) is called only from the confirm button.
    if (confirmation) {
        AlertDialog(
            onDismissRequest = { confirmation = false },
            title = { Text("Activer la mise à jour intégrée ?") },
            text = {
                Text(
                    "L'application téléchargera et installera elle-même les nouvelles versions.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmation = false
                    modele.miseAJour.changerIntegree(true)
                }) { Text("Activer") }
            },
            dismissButton = {
                TextButton(onClick = { confirmation = false }) { Text("Annuler") }
            },
        )
    }
    // The beta toggle, the manual search and the banner are composed only while the built-in
    // update is on, so turning it off removes them at once.
    if (integree) {
        ReceptionBeta(modele)
        val etat by modele.miseAJour.etat.collectAsStateWithLifecycle()
        OutlinedButton(
            onClick = modele::rechercherMiseAJour,
            // Inerte tant qu'une étape de mise à jour est en cours.
            enabled = etat.etape == Etape.Repos,
        ) {
            // Only Etape.Verification changes the label; during any other step that is not Repos
            // the button keeps its default text but stays disabled.
            Text(if (etat.etape == Etape.Verification) "Recherche…" else "Rechercher une mise à jour")
        }
        BandeauMiseAJour(modele.miseAJour, true)
    }
}

// « Avancé » : les partages non reconnus, le diagnostic du son et le journal du préchargement.
@Composable
fun CarteAvance() {
    val context = LocalContext.current
    // The shares journal comes from the application-wide radios object, so entries and the Vider
    // action act on that single journal.
    val journalPartages = context.radios.partages
    val entreesPartages by journalPartages.entrees.collectAsStateWithLifecycle()
    Carte("Partages et diagnostics") {
        // The count is the live list size; the 20 is fixed text and is not read from the journal.
        Text(
            "Partages non reconnus (${entreesPartages.size}/20)",
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            "Les 20 derniers partages dont acé webRadio n'a pas su tirer de titre : texte reçu, " +
                "types et extras présents, rien d'autre. Gardés sur ce téléphone seulement, jamais " +
                "envoyés au site ; copiez-les pour aider à reconnaître ce format.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (entreesPartages.isEmpty()) {
            Text(
                "Aucun.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Aperçu des trois derniers partages ; la copie, elle, emporte tout le journal.
        entreesPartages.take(3).forEach { entree ->
            SelectionContainer {
                // Each preview is cut to its first 400 characters, and only the first three list
                // entries are shown, while Copy takes them all.
                Text(
                    entree.take(400),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The clipboard text is a header followed by every entry, separated by blank lines and
            // ---; two entries "a" and "b" give "a\n\n---\n\nb" after the header. If
            // getSystemService returns null, nothing is copied but the toast still appears.
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(
                        ClipData.newPlainText(
                            "Partages non reconnus",
                            "acé webRadio 2026.12.01.3 — partages non reconnus\n\n" +
                                entreesPartages.joinToString("\n\n---\n\n"),
                        ),
                    )
                    Toast.makeText(
                        context,
                        "Copié : collez-le dans un message au développeur.",
                        Toast.LENGTH_LONG,
                    ).show()
                },
                enabled = entreesPartages.isNotEmpty(),
            ) { Text("Copier") }
            TextButton(
                onClick = { journalPartages.vider() },
                enabled = entreesPartages.isNotEmpty(),
            ) { Text("Vider") }
        }
        Text(
            "Diagnostic du son (casque, reconnaissance)",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        // The first value is read during the first composition. remember is not saveable, so the
        // diagnostic is read again whenever the composable is recreated.
        var diagnostic by remember { mutableStateOf(DiagnosticAudio.etat(context)) }
        // Relit l'état du son une fois l'écran affiché.
        LaunchedEffect(Unit) { diagnostic = DiagnosticAudio.etat(context) }
        Text(
            diagnostic,
            modifier = Modifier.testTag("diagnostic-son"),
            style = MaterialTheme.typography.bodySmall,
        )
        var diagnosticTexte by remember { mutableStateOf(false) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { diagnostic = DiagnosticAudio.etat(context) }) {
                Text("Réanalyser")
            }
            // Stop comes before suivre so recognition restarts from a stopped state. The text is
            // read again afterwards so it shows the state after the restart.
            OutlinedButton(onClick = { DiagnosticAudio.arreter(context); DiagnosticAudio.suivre(context); diagnostic = DiagnosticAudio.etat(context) }) {
                Text("Relancer la reconnaissance")
            }
            OutlinedButton(onClick = { diagnosticTexte = !diagnosticTexte }) {
                Text(if (diagnosticTexte) "Masquer les détails" else "Détails techniques")
            }
        }
        if (diagnosticTexte) {
            Text(
                DiagnosticAudio.texte().ifEmpty { "Vide." }.takeLast(4000),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Journal du préchargement",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        // Plain remember: the log starts hidden again after a configuration change.
        var journalDecharge by remember { mutableStateOf(false) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { journalDecharge = !journalDecharge }) {
                Text(if (journalDecharge) "Masquer le journal" else "Afficher le journal")
            }
            // Unlike the shares Copy button, this one is never disabled. An empty log is copied
            // with a placeholder, and the storage context is always appended.
            OutlinedButton(
                onClick = {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    val texte = buildString {
                        // The copied text has three parts: a header, the preload log or "(journal
                        // vide)", and after "Contexte :" the text from JournalStockage.
                        append("acé webRadio 2026.12.01.3 — préchargement\n\n")
                        append(JournalPrechargement.texte().ifEmpty { "(journal vide)" })
                        append("\n\nContexte : ")
                        append(JournalStockage.texte())
                    }
                    clipboard?.setPrimaryClip(
                        ClipData.newPlainText("Journal de préchargement", texte),
                    )
                    Toast.makeText(
                        context,
                        "Journal copié : collez-le dans un message au développeur.",
                        Toast.LENGTH_LONG,
                    ).show()
                },
            ) { Text("Copier le journal") }
        }
        // The log is read only when shown, and SelectionContainer lets the user select part of it
        // instead of copying everything.
        if (journalDecharge) {
            SelectionContainer {
                Text(
                    JournalPrechargement.texte().ifEmpty {
                        "Vide : rien ne s'est encore passé à la fin des lots."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// « Compatibilité Android Auto » : l'application n'étant pas sur le Play Store, Android Auto la
// filtre tant qu'on n'a pas coché « Sources inconnues » dans ses réglages développeur.
@Composable
fun CarteAndroidAuto() {
    val context = LocalContext.current
    // Android Auto installé ? Sans lui, le bouton des réglages est remplacé par un avis.
    val androidAutoInstalle = remember {
        try {
            // getPackageInfo(String, int) is deprecated on newer API levels in favour of the flags
            // overload, hence the suppression.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(ANDROID_AUTO, 0)
            true
        } catch (_: Throwable) {
            false
        }
    }
    Carte("Android Auto") {
        Text(
            "acé webRadio n'est pas installée depuis le Play Store : Android Auto ne " +
                "l'affiche qu'après avoir autorisé les « sources inconnues ». À faire une " +
                "fois, téléphone à l'arrêt :",
            style = MaterialTheme.typography.bodySmall,
        )
        // The five steps are separate Text items; their numbering is part of each string.
        listOf(
            "1. Ouvrez les réglages d'Android Auto (bouton ci-dessous, ou Paramètres du téléphone → Appareils connectés → Android Auto).",
            "2. Touchez 10 fois « Version » en bas de la page, puis acceptez d'activer les paramètres pour les développeurs.",
            "3. Menu ⋮ en haut à droite → « Paramètres pour les développeurs » → cochez « Sources inconnues ».",
            "4. Revenez aux réglages d'Android Auto → « Personnaliser le lanceur » → cochez acé webRadio.",
            "5. Débranchez puis rebranchez le téléphone (ou relancez Android Auto) : acé webRadio apparaît dans la voiture.",
        ).forEach { etape ->
            Text(etape, style = MaterialTheme.typography.bodySmall)
        }
        // Without the package the button is replaced by a notice, so the intent code below runs
        // only when the package lookup succeeded.
        if (androidAutoInstalle) {
            OutlinedButton(onClick = {
                // L'action des réglages d'Android Auto si elle existe, sinon son lanceur, sinon
                // sa fiche d'application ; un échec du lancement est ignoré.
                val reglages = Intent("com.android.settings.action.IA_SETTINGS")
                    .setPackage(ANDROID_AUTO)
                    .takeIf { context.packageManager.resolveActivity(it, 0) != null }
                val cible = reglages
                    ?: context.packageManager.getLaunchIntentForPackage(ANDROID_AUTO)
                    ?: Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$ANDROID_AUTO"),
                    )
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because LocalContext may not be an
                    // Activity. Any launch failure is caught and ignored, so the tap then does
                    // nothing.
                    context.startActivity(cible.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) {
                }
            }) { Text("Réglages Android Auto") }
        } else {
            Text(
                "Android Auto n'est pas installé sur ce téléphone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown in both branches, whether or not the package is installed.
        Text(
            "Rien n'est à saisir en voiture : favoris et reprise de la dernière station y sont " +
                "directement.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
