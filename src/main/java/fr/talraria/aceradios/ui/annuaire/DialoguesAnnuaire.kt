/*
 * Shows the dialogs of the station directory: two confirmation prompts, a button that opens a
 * proposal link, and the sheet for one directory card. None of these composables keeps state of
 * its own; the caller supplies the card, the chosen stream and the flags, and gets the user's
 * actions back through callbacks. Picking a stream only calls choisir, so the sheet shows the new
 * choice once the caller recomposes it with a new choisi. The proposal button reads the base
 * setting from the app's settings and passes it to AnnuaireIcecast.lienProposer together with the
 * station.
 */
package fr.talraria.aceradios.ui.annuaire

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.AnnuaireIcecast
import fr.talraria.aceradios.coeur.CarteAnnuaire
import fr.talraria.aceradios.coeur.RegroupementAnnuaire
import fr.talraria.aceradios.coeur.StationIcecast

/** Confirmation avant d'activer l'annuaire Icecast. */
@Composable
fun DialogueActivation(confirmer: () -> Unit, annuler: () -> Unit) {
    // Tapping outside the dialog or pressing back calls annuler, the same as the cancel button.
    // Only the button tagged "annuaire-activer", which tests can find by that tag, ever calls
    // confirmer.
    AlertDialog(
        onDismissRequest = annuler,
        confirmButton = {
            TextButton(
                onClick = confirmer,
                modifier = Modifier.testTag("annuaire-activer"),
            ) { Text("Activer") }
        },
        dismissButton = { TextButton(onClick = annuler) { Text("Annuler") } },
        title = { Text("Activer l'annuaire Icecast ?") },
        text = {
            Text(
                "L'onglet « Annuaire » interroge le répertoire public et tiers dir.xiph.org " +
                    "(deux changements d'adresse d'un coup et la navigation casse). Les stations " +
                    "déclarées par les diffuseurs sont présentées ici, mais l'app ne les a pas " +
                    "triées ni vérifiées comme la liste GPL-3.0 embarquée. Avertissement pour " +
                    "les contenus : non explicite au réseau, sans effet sur la lecture sans " +
                    "réseau. Réversible à tout moment.",
            )
        },
    )
}

/** Confirmation avant d'afficher une station signalée pour adultes. */
@Composable
fun DialogueAdulte(confirmer: () -> Unit, annuler: () -> Unit) {
    // Dismissing the dialog counts as a cancel, so the caller decides what confirming means and
    // nothing is shown unless confirmer runs.
    AlertDialog(
        onDismissRequest = annuler,
        confirmButton = { TextButton(onClick = confirmer) { Text("Afficher quand même") } },
        dismissButton = { TextButton(onClick = annuler) { Text("Annuler") } },
        title = { Text("Station signalée pour adultes") },
        text = { Text("Ces stations restent réservées aux adultes.") },
    )
}

/** Ouvre le lien de proposition de la station ; une erreur d'ouverture est ignorée. */
@Composable
fun BoutonProposer(s: StationIcecast) {
    // Composition locals can only be read in the composable body, so the handler and context are
    // taken here and captured by the click lambda below.
    val handler = LocalUriHandler.current
    val context = LocalContext.current
    // Collecting the setting as lifecycle-aware state means the link is built from the latest base
    // value at the moment of the click.
    val base by getRadios(context).reglages.base.collectAsStateWithLifecycle()
    TextButton(
        onClick = {
            runCatching {
                // runCatching catches any exception thrown while building the link or opening it,
                // so a failure leaves the click with no effect instead of crashing the screen.
                handler.openUri(AnnuaireIcecast.lienProposer(base, s))
            }
        },
    ) { Text("Proposer au répertoire") }
}

/** Fiche d'une station de l'annuaire, avec le choix du flux quand il y en a plusieurs. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FicheAnnuaire(
    c: CarteAnnuaire,
    choisi: StationIcecast,
    econome: Boolean,
    favori: Boolean,
    choisir: (StationIcecast) -> Unit,
    ecouter: () -> Unit,
    basculerFavori: () -> Unit,
    fermer: () -> Unit,
) {
    // Dismissing the sheet calls only fermer. The listen button calls ecouter first and then
    // fermer, so playback starts before the sheet goes away.
    AlertDialog(
        onDismissRequest = fermer,
        confirmButton = {
            TextButton(
                onClick = {
                    ecouter()
                    fermer()
                },
            ) { Text("Écouter") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Fermer") } },
        title = { Text(c.nom) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Genre et pays du flux, sinon ceux de la carte
                AnnuaireIcecast.descriptif(
                    choisi.copy(genre = choisi.genre ?: c.genre, pays = choisi.pays ?: c.pays),
                ).takeIf { it.isNotEmpty() }?.let { Text(it) }
                // BadgesAnnuaire receives both the card and the chosen stream, so its badges can
                // follow the current stream choice.
                BadgesAnnuaire(c, choisi)
                // When the card holds a single stream, no choice list is drawn and only the chosen
                // stream's details appear.
                if (c.flux.size > 1) {
                    // The heading shows the stream count; a card with 3 streams reads "3 flux
                    // (…)".
                    Text(
                        "${c.flux.size} flux (Écouter prend le flux coché, le meilleur par défaut) :",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // selectableGroup marks the rows as one radio group for accessibility
                    // services, and the test tag lets tests locate the list.
                    Column(Modifier.selectableGroup().testTag("annuaire-fiche-flux")) {
                        // The display order comes from c.ordonnes and depends on the econome flag,
                        // so the same card can list its streams in a different order when that
                        // flag changes.
                        for (flux in c.ordonnes(econome)) {
                            // The whole row is the click target. A stream counts as selected when
                            // its id matches choisi.id, so a choice survives recomposition as long
                            // as ids stay stable.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = flux.id == choisi.id,
                                        role = Role.RadioButton,
                                        onClick = { choisir(flux) },
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // With onClick set to null the radio button is only a visual mark;
                                // the row's selectable modifier handles the tap, so there is a
                                // single click target and a single role for accessibility.
                                RadioButton(
                                    selected = flux.id == choisi.id,
                                    onClick = null,
                                    modifier = Modifier.padding(end = 6.dp),
                                )
                                Column {
                                    Text(
                                        RegroupementAnnuaire.libelleFlux(flux),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // marquesFlux may return null, and in that case the second
                                    // line under the stream label is left out.
                                    marquesFlux(flux)?.let {
                                        Text(
                                            it,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Wrapping the address in a SelectionContainer lets the user select and copy the
                // stream URL.
                SelectionContainer {
                    Text(
                        choisi.flux,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This warning depends only on the chosen stream, so it appears or disappears as
                // the user switches streams.
                if (choisi.enClair) {
                    Text(
                        "Écoute non chiffrée (http) : le réseau traversé peut voir quelle station vous écoutez.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The silent-stream notice uses the error color so it stands out from the other
                // notes.
                if (choisi.muette) {
                    Text(
                        "Flux muet d'après la sonde quotidienne du catalogue.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "Données déclarées par le diffuseur dans l'annuaire dir.xiph.org. Écouter ne l'ajoute pas au catalogue.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // FlowRow moves the second button to a new line when the dialog is too narrow to
                // fit both.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = basculerFavori) {
                        // The label follows the favori flag passed in by the caller;
                        // basculerFavori itself does not change this text until the caller
                        // recomposes.
                        Text(if (favori) "Retirer des favoris" else "Ajouter aux favoris")
                    }
                    // The copy swaps in the card's name, so the proposal link carries the name
                    // shown in the title rather than the chosen stream's own name.
                    BoutonProposer(choisi.copy(nom = c.nom))
                }
            }
        },
    )
}
