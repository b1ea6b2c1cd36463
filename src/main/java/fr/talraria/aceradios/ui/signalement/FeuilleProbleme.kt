/*
 * Shows a modal bottom sheet where the user picks a target (the show or the current episode), a
 * reason and an optional text, then sends a report through radios.problemes. Local state holds the
 * chosen target, reason, text, an in-flight flag and the result. Changing the target looks up the
 * earlier report again and resets reason and text from it through keyed remember calls. Once a
 * result exists, the form is replaced by its message and a close button.
 */
package fr.talraria.aceradios.ui.signalement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.emissions.CibleProbleme
import fr.talraria.aceradios.coeur.emissions.ErreurLecteur
import fr.talraria.aceradios.coeur.emissions.IssueProbleme
import fr.talraria.aceradios.coeur.emissions.LibellesProbleme
import fr.talraria.aceradios.coeur.emissions.MotifsProbleme
import fr.talraria.aceradios.coeur.emissions.ProblemeSignale
import fr.talraria.aceradios.coeur.emissions.SignalerProbleme
import fr.talraria.aceradios.emissions.ResultatProbleme
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.lecture.EtatLecture
import kotlinx.coroutines.launch

/**
 * Feuille de signalement d'un problème sur l'émission, ou sur l'épisode en
 * cours de lecture. Les lignes de motif font au moins 48 dp de haut, et
 * l'issue de l'envoi s'annonce au lecteur d'écran, pas seulement visuellement.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleProbleme(
    demande: DemandeProbleme,
    fermer: () -> Unit,
) {
    val context = LocalContext.current
    val radios = context.getRadios()
    val scope = rememberCoroutineScope()

    // Starts on the first offered target, so demande.cibles must not be empty: first() throws on
    // an empty list. rememberSaveable keeps the choice across activity recreation.
    var cible by rememberSaveable { mutableStateOf(demande.cibles.first()) }
    /** L'envoi déjà fait pour cette cible, s'il existe. */
    val dejaSigne = remember(cible) {
        // The episode is passed only for the EPISODE target, so a show-level report is looked up
        // with a null episode. Keyed on cible, so the lookup runs again during composition
        // whenever the target changes.
        radios.problemes.existant(
            cible,
            demande.emission,
            if (cible == CibleProbleme.EPISODE) demande.episode else null,
        )
    }
    // Keyed on cible: switching targets drops the current choice and starts again from the earlier
    // report's reason, or from no reason when there is none.
    var motif by rememberSaveable(cible) { mutableStateOf(dejaSigne?.motif) }
    // Same reset as the reason: the text restarts from the earlier report's text, or empty when
    // there is none.
    var texte by rememberSaveable(cible) { mutableStateOf(dejaSigne?.texte ?: "") }
    // Plain remember and not keyed on cible, so unlike the fields above these are not saved across
    // recreation and survive a change of target.
    var envoi by remember { mutableStateOf(false) }
    var resultat by remember { mutableStateOf<ResultatProbleme?>(null) }

    // Recomputed on every recomposition from the current target and reason.
    val motifs = MotifsProbleme.de(cible)
    // Null while no reason is chosen.
    val motifCourant = MotifsProbleme.trouver(cible, motif)
    // Null when the input can be sent; otherwise a message that blocks the button and is shown
    // under it.
    val erreur = SignalerProbleme.erreur(cible, motif, texte)
    // Copies the delegated state into a local val so the null check below smart-casts; a delegated
    // var cannot be smart-cast.
    val envoye = resultat
    /** Déjà signalé à l'identique : rien à renvoyer, le bouton reste inerte. */
    val identique = dejaSigne != null && dejaSigne.envoye &&
        dejaSigne.motif == motif &&
        dejaSigne.texte == SignalerProbleme.nettoyer(texte)

    // skipPartiallyExpanded opens the sheet fully. Swiping it away calls fermer, just as the
    // Retour and Fermer buttons do.
    ModalBottomSheet(
        onDismissRequest = fermer,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Scrolls vertically so every row and the buttons stay reachable when the content is
        // taller than the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
                .testTag("feuille-probleme"),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Signaler un probl\u00e8me", style = MaterialTheme.typography.titleLarge)
            Text(
                demande.nom,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (envoye != null) {
                val retour = envoye
                // Both Recu and Passager count as success and keep the normal text color. Any
                // other issue uses the error color, with the message text taken from the result
                // either way.
                val reussi = retour.issue is IssueProbleme.Recu || retour.issue is IssueProbleme.Passager
                // L'accusé ou l'erreur s'annonce au lecteur d'écran dans
                // les deux cas (polite : n'interrompt pas ce qui se dit déjà).
                Text(
                    retour.message,
                    modifier = Modifier
                        .semantics { liveRegion = LiveRegionMode.Polite }
                        .testTag("probleme-retour"),
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (reussi) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    Button(onClick = fermer, modifier = Modifier.testTag("probleme-fermer")) {
                        Text("Fermer")
                    }
                }
            } else {
                // Chips appear only when more than one target is offered. With a single target,
                // cible never changes.
                if (demande.cibles.size > 1) {
                    Row(
                        modifier = Modifier.selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping a chip sets cible, which reloads dejaSigne and resets motif and
                        // texte through their keys.
                        demande.cibles.forEach { option ->
                            FilterChip(
                                selected = option == cible,
                                onClick = {
                                    cible = option
                                },
                                label = {
                                    Text(if (option == CibleProbleme.EPISODE) "Cet \u00e9pisode" else "L'\u00e9mission")
                                },
                                modifier = Modifier.testTag("probleme-cible-${option.code}"),
                            )
                        }
                    }
                }

                // État d'un signalement déjà fait pour cette cible, s'il y en a un.
                LibellesProbleme.etat(dejaSigne)?.let { etat ->
                    Text(
                        etat,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.tertiary,
                    )
                }

                Text(
                    "Qu'est-ce qui pose probl\u00e8me ?",
                    style = MaterialTheme.typography.titleSmall,
                )

                // selectableGroup, together with Role.RadioButton on each row, lets accessibility
                // services present the rows as one single-choice group.
                Column(modifier = Modifier.selectableGroup()) {
                    motifs.forEach { option ->
                        val choisi = motif == option.code
                        // The whole row is the click target and stores the option's code in motif.
                        // choisi compares codes, so only the matching row shows as selected.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = choisi,
                                    onClick = { motif = option.code },
                                    role = Role.RadioButton,
                                )
                                .testTag("motif-${option.code}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick à null : le sélecteur de la ligne porte
                            // l'interaction, le bouton n'annonce que son état.
                            RadioButton(selected = choisi, onClick = null)
                            Text(option.libelle, modifier = Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }

                // True only when the chosen reason is marked autre. Here it changes just the field
                // label; any rule on the text is left to SignalerProbleme.erreur.
                val detaillable = motifCourant?.autre == true
                val texteAffiche = texte
                // Every edit goes through SignalerProbleme.limiter before it is stored, so texte
                // always holds the limited value. The counter shows its raw length, while the send
                // and the identique check use the nettoyer form.
                OutlinedTextField(
                    value = texteAffiche,
                    onValueChange = { texte = SignalerProbleme.limiter(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("probleme-texte"),
                    label = { Text(if (detaillable) "Pr\u00e9cisez le probl\u00e8me" else "D\u00e9tails (facultatif)") },
                    supportingText = { Text("${texte.length} caract\u00e8res") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                )

                // Retour only closes the sheet; nothing typed is kept past it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    TextButton(onClick = fermer) {
                        Text("Retour")
                    }
                    // With no reason chosen, the click does nothing. Otherwise it builds the
                    // report with cleaned text and the episode only for the EPISODE target. It
                    // attaches what ErreurLecteur.pourSignalement derives from the player's
                    // current episode error, sets envoi, then sends on the composition's coroutine
                    // scope.
                    Button(
                        onClick = {
                            val motifValide = motif ?: return@Button
                            envoi = true
                            val nouveau = ProblemeSignale(
                                cible = cible,
                                emission = demande.emission,
                                episode = if (cible == CibleProbleme.EPISODE) demande.episode else null,
                                motif = motifValide,
                                texte = SignalerProbleme.nettoyer(texte),
                                // Erreur du lecteur jointe au signalement, s'il y en a une.
                                erreur = ErreurLecteur.pourSignalement(
                                    EtatLecture.erreurEpisode.value,
                                    demande.emission,
                                    if (cible == CibleProbleme.EPISODE) demande.episode else null,
                                    motifValide,
                                ),
                            )
                            scope.launch {
                                // Setting resultat switches the sheet to the result branch on the
                                // next recomposition. envoi is cleared after that.
                                resultat = radios.problemes.signaler(nouveau)
                                envoi = false
                            }
                        },
                        enabled = envoi == false && erreur == null && !identique,
                        modifier = Modifier.testTag("probleme-envoyer"),
                    ) {
                        // While envoi is true, the enabled condition keeps the button disabled, so
                        // a second tap cannot start a duplicate send.
                        if (envoi) {
                            // L'activité s'annonce, pas seulement visuellement.
                            Row(
                                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.padding(end = 8.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp,
                                )
                                Text("Envoi en cours")
                            }
                        } else {
                            Text("Envoyer")
                        }
                    }
                }
                // La raison du blocage de l'envoi est dite, pas seulement colorée.
                if (erreur != null && motif != null) {
                    // Shown only once a reason is chosen. An untouched form (motif null) has a
                    // disabled button but no error text.
                    Text(
                        erreur,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
