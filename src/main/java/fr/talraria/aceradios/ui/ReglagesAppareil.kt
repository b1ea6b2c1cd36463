/*
 * Builds the "Appareil" and "Site" settings cards from the RadiosViewModel state flows, and sends
 * user actions back to the view model. CarteAppareil shows one of two forms. With no linked
 * profile, it shows the enrolment form, by one-time code or by account. With a profile, it shows a
 * read-only summary with an unlink confirmation. A pending link confirmation dialog is drawn above
 * the card in both states. EnrolementParCompte owns the credential fields. It turns autofill off
 * while it is shown, and it clears the password when the completion callback runs and when it
 * leaves composition. CarteSite keeps an editable copy of the base address and saves it only
 * through changerBase.
 */
package fr.talraria.aceradios.ui

import android.os.Build
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.ConfirmationLiaison
import fr.talraria.aceradios.coeur.SuiviRefuse

/**
 * Carte « Appareil » : vue simple d'un profil déjà relié (jeton masqué, droits rappelés), ou
 * enrôlement sinon — par compte, ou par code à usage unique saisi ou scanné.
 */
@Composable
fun CarteAppareil(modele: RadiosViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so these
    // values can lag while the screen is in the background.
    val appareil by modele.appareil.collectAsStateWithLifecycle()
    val codeRecu by modele.codeRecu.collectAsStateWithLifecycle()
    val abonnement by modele.abonnement.collectAsStateWithLifecycle()
    val synchro by modele.synchroAffichee.collectAsStateWithLifecycle()

    val liaisonAConfirmer by modele.liaisonAConfirmer.collectAsStateWithLifecycle()
    // There is no local open flag: the dialog stays up as long as liaisonAConfirmer is non-null.
    // Tapping outside and "Annuler" both call annulerLiaison, so it closes only when the view
    // model clears that flow.
    liaisonAConfirmer?.let { liaison ->
        AlertDialog(
            onDismissRequest = modele::annulerLiaison,
            confirmButton = {
                TextButton(
                    onClick = modele::confirmerLiaison,
                    modifier = Modifier.testTag("liaison-confirmer"),
                ) { Text("Relier") }
            },
            dismissButton = {
                TextButton(onClick = modele::annulerLiaison) {
                    Text("Annuler")
                }
            },
            title = { Text("Relier cet appareil ?") },
            text = { Text(ConfirmationLiaison.question(liaison.apercu)) },
        )
    }

    // Read once per composition from the application object and used only by the "Rappeler le
    // compte" button below.
    val demarrage = LocalContext.current.getRadios().demarrage

    Carte("Appareil") {
        // The local copy is needed because a delegated property cannot be smart-cast to non-null.
        val profil = appareil
        if (profil == null) {
            // Build.MODEL is a platform type, so the elvis guards the case where it is null.
            val nomAppareil = rememberSaveable { mutableStateOf(Build.MODEL ?: "Android") }
            val compte = rememberSaveable { mutableStateOf(false) }
            // Keyed on codeRecu, this runs on each new received code and switches back to the Code
            // tab so the code field is visible. A null value leaves the tab alone.
            LaunchedEffect(codeRecu) {
                if (codeRecu != null) compte.value = false
            }
            Text(
                "Sans enrôlement, l'application ne fait que lire : rien n'est envoyé au site. Enrôlé, ce téléphone remonte les titres de la station écoutée et peut signaler une station muette.",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = nomAppareil.value,
                onValueChange = { nomAppareil.value = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom de l'appareil") },
                singleLine = true,
            )
            // There are two segments: index 0 (Code) is selected when compte is false, index 1
            // (Compte) when it is true.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = !compte.value,
                    onClick = { compte.value = false },
                    shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
                ) { Text("Code") }
                SegmentedButton(
                    selected = compte.value,
                    onClick = { compte.value = true },
                    shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
                ) { Text("Compte") }
            }
            if (compte.value) {
                EnrolementParCompte { pseudo, motDePasse, fini ->
                    modele.enrolerCompte(pseudo, motDePasse, nomAppareil.value, fini)
                }
            } else {
                // This state lives inside the branch, so switching to Compte drops it. On the way
                // back the effect below runs again and refills the field from codeRecu if one is
                // set; otherwise the field starts empty.
                val code = rememberSaveable { mutableStateOf("") }
                LaunchedEffect(codeRecu) {
                    // A received code replaces whatever the user had typed.
                    codeRecu?.let { code.value = it }
                }
                Text(
                    "Code à usage unique : sur le serveur, « appareils.php code », ou depuis l'administration du site (valable 15 min).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it.take(16) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Code") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true,
                )
                // Sends the field exactly as typed together with the current device name.
                Button(onClick = { modele.enroler(code.value, nomAppareil.value) }) {
                    Text("Relier")
                }
                // Scanned text goes to the view model, not into the field. The field only changes
                // through typing or the codeRecu effect above.
                ScannerLiaison { texte -> modele.recevoirCode(texte) }
            }
            // Shown below both enrolment modes.
            TextButton(
                onClick = demarrage::rappelerCompte,
                modifier = Modifier.testTag("rappeler-compte"),
            ) { Text("Rappeler le compte") }
        } else {
            // Saveable, so the unlink dialog survives a configuration change.
            var confirmationOuverte by rememberSaveable { mutableStateOf(false) }
            val navigation = LocalUriHandler.current
            Text(
                "Enrôlé : ${profil.nom ?: "appareil"} (n° ${profil.numero})",
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "Site : ${profil.base}",
                style = MaterialTheme.typography.bodySmall,
            )
            // An empty rights list gives an empty join, which is replaced by "inconnus".
            Text(
                "Droits : ${profil.droits.joinToString(", ").ifEmpty { "inconnus" }}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Le jeton est chiffré sur ce téléphone et n'est jamais affiché.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Nothing is drawn when libelle returns null for the refusal state and subscription.
            SuiviRefuse.libelle(synchro.suiviRefuse, abonnement)?.let { libelle ->
                Text(
                    libelle,
                    modifier = Modifier.testTag("suivi-non-actif"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            RelierUnAutreAppareil()
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Opens the profile's base address itself in the browser or handling app.
                Button(onClick = { navigation.openUri(profil.base) }) {
                    Text("Mes appareils ↗")
                }
                TextButton(onClick = { confirmationOuverte = true }) {
                    Text("Délier")
                }
            }
            Text(
                "« Mes appareils ↗ » ouvre la liste des appareils reliés à votre compte, sur le site, pour en délier un autre.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Confirming first closes the dialog, then asks the view model to unlink.
            if (confirmationOuverte) {
                AlertDialog(
                    onDismissRequest = { confirmationOuverte = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmationOuverte = false
                            modele.deconnecterAppareil()
                        }) { Text("Délier") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmationOuverte = false }) { Text("Annuler") }
                    },
                    title = { Text("Délier cet appareil ?") },
                    text = { Text("Le jeton sera effacé de ce téléphone.") },
                )
            }
        }
    }
}

@Composable
fun CarteSite(modele: RadiosViewModel) {
    // The current site address from the view model.
    val base by modele.base.collectAsStateWithLifecycle()

    Carte("Site") {
        // Keyed on base, so whenever the flow emits a new address the field is reset to it and
        // unsaved edits are dropped. For example, editing "a" to "b" and then receiving "c" shows
        // "c".
        val adresse = rememberSaveable(base) { mutableStateOf(base) }
        Text(
            "Adresse du site qui fournit le catalogue et l'historique des titres.",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = adresse.value,
            onValueChange = { adresse.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Adresse du site") },
            singleLine = true,
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing alone changes nothing. Only this button passes the raw text to changerBase.
            Button(onClick = { modele.changerBase(adresse.value) }) {
                Text("Enregistrer")
            }
        }
        Text(
            "Un jeton d'appareil n'est envoyé qu'au site qui l'a délivré.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Enrôlement par compte administrateur ou membre : pseudo + mot de passe (jamais mémorisé). */
@Composable
private fun EnrolementParCompte(
    enrolerCompte: (pseudo: String, motDePasse: String, fini: () -> Unit) -> Unit,
) {
    // The pseudo is saveable. The password and the sending flag use plain remember, so they are
    // not written to saved instance state and are lost on recreation.
    val pseudo = rememberSaveable { mutableStateOf("") }
    val motDePasse = remember { mutableStateOf("") }
    val envoi = remember { mutableStateOf(false) }
    val vue = LocalView.current
    // La saisie automatique ignore ce formulaire tant qu'il est affiché.
    DisposableEffect(vue) {
        // The view's previous autofill setting is kept so it can be restored when the form leaves
        // composition.
        val avant = vue.importantForAutofill
        vue.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        onDispose {
            vue.importantForAutofill = avant
            // Because disposal runs whenever this form leaves composition, the password is also
            // cleared when the user switches back to the Code tab.
            motDePasse.value = "" // effacé dès que le profil arrive ou à la sortie de l'écran
        }
    }
    Text(
        "Compte administrateur, ou compte membre à l'adresse e-mail vérifiée (droits réduits : synchronisation, AudD). Le mot de passe n'est pas enregistré : il sert une fois, seul le jeton de l'appareil est gardé (chiffré).",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(
        value = pseudo.value,
        onValueChange = { pseudo.value = it.take(100) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Pseudo ou e-mail") },
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Next,
        ),
        singleLine = true,
    )
    OutlinedTextField(
        value = motDePasse.value,
        onValueChange = { motDePasse.value = it.take(200) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Mot de passe") },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
    )
    // The pseudo needs at least one non-whitespace character, while any non-empty password is
    // accepted, including spaces only. For example, pseudo "  " keeps the button disabled.
    val envoiPossible = !envoi.value && pseudo.value.isNotBlank() && motDePasse.value.isNotEmpty()
    Button(
        onClick = {
            envoi.value = true
            enrolerCompte(pseudo.value, motDePasse.value) {
                // Called by the view model through fini. Until then the button stays disabled and
                // shows "Connexion…".
                motDePasse.value = ""
                envoi.value = false
            }
        },
        enabled = envoiPossible,
    ) {
        // The label follows the sending flag, so it returns to "Enrôler cet appareil" when fini
        // resets it.
        Text(
            if (envoi.value) {
                "Connexion…"
            } else {
                "Enrôler cet appareil"
            },
        )
    }
}
