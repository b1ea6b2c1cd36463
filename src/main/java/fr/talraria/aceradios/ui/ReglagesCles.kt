/*
 * Builds the Jetpack Compose settings card for the AudD recognition key. CarteCles turns off OS
 * autofill for the host view and frames PanneauCleAudd. PanneauCleAudd collects modele.audd with
 * lifecycle awareness and hands save and clear actions to ChampCle as callbacks into
 * modele.changerCleAudd, so ChampCle only keeps the typed text and a refusal flag. When the state
 * is active, the panel also shows this month's identification count and a slider that sends the
 * monthly cap to modele.changerPlafondAudd.
 */
package fr.talraria.aceradios.ui

import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.ServiceCompte
import java.time.YearMonth
import java.time.ZoneOffset
import kotlin.math.roundToInt

/** Largeur (dp) à partir de laquelle une disposition côte à côte est possible. */
private val LARGEUR_COTE_A_COTE = 760.dp

/**
 * Réglage de la clé de reconnaissance AudD : texte d'explication puis une carte contenant le
 * champ de saisie, le lien pour obtenir une clé et le plafond mensuel.
 */
@Composable
fun CarteCles(modele: RadiosViewModel, compte: ServiceCompte?) {
    // Exclut la vue et ses descendants de l'autofill de l'OS tant que l'écran est affiché ;
    // la valeur d'origine est rétablie à la sortie.
    val view = LocalView.current
    // The effect is keyed on the view, so a new host view gets the old one's setting restored
    // first. The previous value is saved before being overwritten, or onDispose would restore the
    // excluded mode.
    DisposableEffect(view) {
        val avant = view.importantForAutofill
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        onDispose { view.importantForAutofill = avant }
    }
    Card(modifier = Modifier.fillMaxWidth().testTag("carte-cles")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Reconnaissance et identification", style = MaterialTheme.typography.titleMedium)
            Text(
                "Une clé saisie ici est prioritaire sur celle de votre compte. Celle du compte " +
                    "est lue sur le site au premier besoin, gardée chiffrée sur ce téléphone et " +
                    "revérifiée une fois par jour.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The tag uses ServiceCompte.AUDD.code, the same code that builds the obtenir-,
            // champ-cle- and enregistrer- tags below.
            OutlinedCard(modifier = Modifier.fillMaxWidth().testTag("cles-${ServiceCompte.AUDD.code}")) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PanneauCleAudd(modele)
                }
            }
        }
    }
}

/** Contenu de la carte AudD : champ de clé, action Obtenir, usage du mois et plafond. */
@Composable
private fun PanneauCleAudd(modele: RadiosViewModel) {
    val compte = ServiceCompte.AUDD
    // etat is a delegated State, so reading its fields below recomposes this panel each time the
    // view model emits.
    val etat by modele.audd.collectAsStateWithLifecycle()
    val lien = LocalUriHandler.current
    Text(
        "Reconnaît le titre à l'écoute quand la station ne l'annonce pas (NRJ, Chérie FM, directs M6…) : " +
            "un extrait de 12 s du flux écouté part chez AudD, au plus une fois toutes les 3 min, " +
            "jamais pendant la publicité d'accroche ; sert aussi à « Reconnaître l'extrait ».",
        style = MaterialTheme.typography.bodyMedium,
    )
    // Saving always reports success here, so ChampCle empties its field after every save. Clearing
    // sends an empty string to the same changerCleAudd entry point.
    ChampCle(
        compte = compte,
        enregistree = etat.cleEnregistree,
        enregistrer = {
            modele.changerCleAudd(it)
            true
        },
        effacer = { modele.changerCleAudd("") },
    )
    LigneCleCompte(compte)
    // Ouvre le site qui délivre la clé ; un échec d'ouverture est ignoré.
    TextButton(
        onClick = { runCatching { lien.openUri("https://dashboard.audd.io/") } },
        modifier = Modifier.testTag("obtenir-${compte.code}"),
    ) {
        Text("Obtenir une clé", maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (etat.active) {
        // Le compteur ne vaut que pour le mois en cours (UTC) ; sinon il repart de zéro.
        val moisCourant = YearMonth.now(ZoneOffset.UTC).toString()
        // YearMonth.toString gives the year-month text, which must equal etat.mois exactly. A
        // count stored under an earlier month shows as 0, but only on screen. A count of 0 or 1
        // stays singular, and 2 or more adds the s.
        val identifications = if (etat.mois == moisCourant) etat.compte else 0
        Text(
            "Ce mois-ci : $identifications identification${if (identifications > 1) "s" else ""} sur " +
                "${etat.plafond} au plus.",
            style = MaterialTheme.typography.labelLarge,
        )
        Text("Plafond mensuel : ${etat.plafond}", style = MaterialTheme.typography.labelLarge)
        // The slider runs continuously over 0 to 2000, and each move snaps to a step of 50.
        // Dragging to 1234 gives 24.68, rounded to 25, so 1250 is sent. Dragging to 1224 gives
        // 24.48, rounded to 24, so 1200 is sent. The thumb follows etat.plafond, so it shows the
        // rounded cap.
        Slider(
            value = etat.plafond.toFloat(),
            // Plafond arrondi au multiple de 50 le plus proche.
            onValueChange = { modele.changerPlafondAudd((it / 50).roundToInt() * 50) },
            modifier = Modifier.testTag("plafond-audd"),
            valueRange = 0f..2000f,
        )
    } else {
        Text(
            "Sans clé (saisie ici ou enregistrée sur votre compte), l'identification audio est désactivée.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Saisie d'une clé, masquée, avec Enregistrer et (si présente) Effacer. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChampCle(
    compte: ServiceCompte,
    enregistree: Boolean,
    enregistrer: (String) -> Boolean,
    effacer: () -> Unit,
) {
    // Saisie encore neutre ; Enregistrer soumet la valeur, après laquelle l'état repart vide (elle
    // devient la clé enregistrée).
    var cle by remember(compte) { mutableStateOf("") }
    // Both states are keyed on compte, so switching service drops the typed text and any refusal
    // shown for the previous one.
    var valeurRefusee by remember(compte) { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val nom = compte.nom.replaceFirstChar { it.uppercase() }
    // Each edit is trimmed and cut to 200 characters, so a pasted key loses surrounding spaces or
    // newlines. A space typed at the end disappears at once. Any edit also clears the refusal
    // flag, which removes the error look and supporting text.
    OutlinedTextField(
        value = cle,
        onValueChange = { valeur ->
            cle = valeur.trim().take(200)
            valeurRefusee = false
        },
        modifier = Modifier.fillMaxWidth().testTag("champ-cle-${compte.code}"),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            autoCorrectEnabled = false,
        ),
        supportingText = if (valeurRefusee) {
            {
                Text(
                    "Valeur refusée : vérifiez " +
                        if (compte.feminin) "la ${compte.nom} copiée." else "le ${compte.nom} copié.",
                )
            }
        } else null,
        isError = valeurRefusee,
        label = {
            Text(
                when {
                    // Before a key is saved, the label is the name with its first letter
                    // upper-cased. Once a key is saved, the label says a new value will replace
                    // the stored, hidden one, with gender agreement from compte.feminin.
                    !enregistree -> nom
                    compte.feminin -> "Nouvelle ${compte.nom} (enregistrée, masquée)"
                    else -> "Nouveau ${compte.nom} (enregistré, masqué)"
                },
            )
        },
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button is enabled only for non-blank input, which means at least one non-space
        // character since input is trimmed. When enregistrer returns true, the field is emptied
        // and loses focus. When it returns false, the text stays for correction and the refusal
        // message appears.
        Button(
            onClick = {
                if (enregistrer(cle)) {
                    cle = ""
                    focus.clearFocus()
                } else {
                    valeurRefusee = true
                }
            },
            enabled = cle.isNotBlank(),
            modifier = Modifier.testTag("enregistrer-${compte.code}"),
        ) {
            Text("Enregistrer", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Effacer shows only while a key is saved. It calls effacer and also empties any
        // half-typed text.
        if (enregistree) {
            TextButton(
                // Efface la clé saisie sur ce téléphone.
                onClick = {
                    effacer()
                    cle = ""
                },
            ) {
                Text("Effacer", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
    // The priority note uses the same enregistree condition as the Effacer button.
    if (enregistree) {
        Text(
            if (compte.feminin)
                "Clé saisie sur ce téléphone : prioritaire sur celle du compte."
            else
                "Jeton saisi sur ce téléphone : prioritaire sur celui du compte.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
