/*
 * Shows a Compose dialog for editing a group of emissions: its name, its mode and the order of its
 * members. The dialog seeds three local state values from initial and changes only those while it
 * is open. OK builds a copy of initial with the edited name, members and mode and passes it to
 * valider. Cancel and dismissing the dialog call annuler and pass nothing back.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.R
import fr.talraria.aceradios.coeur.emissions.GroupeEmissions
import fr.talraria.aceradios.coeur.emissions.LibellesGroupes
import fr.talraria.aceradios.coeur.emissions.MesEmissions
import fr.talraria.aceradios.coeur.emissions.ModeGroupe

/**
 * Dialogue de modification d'un groupe : nom, mode, et ordre des membres
 * (on peut en monter un ou le retirer).
 */
@Composable
fun DialogueGroupe(
    initial: GroupeEmissions,
    noms: Map<String, String>,
    annuler: () -> Unit,
    valider: (GroupeEmissions) -> Unit,
) {
    // remember has no key, so this state is seeded only on first composition; if the caller passes
    // a different initial while the dialog stays open, the edits already made are kept.
    var nom by remember { mutableStateOf(initial.nom) }
    var mode by remember { mutableStateOf(initial.mode) }
    // Each move or removal assigns a new list to membres instead of changing the old one, which is
    // how Compose sees the change and redraws the rows.
    var membres by remember { mutableStateOf(initial.membres) }

    AlertDialog(
        onDismissRequest = annuler,
        confirmButton = {
            TextButton(
                onClick = {
                    // Sans nom saisi, le groupe prend un nom déduit de ses membres.
                    val saisi = nom.trim().ifEmpty {
                        // trim makes a name of only spaces count as empty. An id missing from noms
                        // falls back to the id itself: for ids ["a","b"] with only "a" mapped,
                        // nomParDefaut receives [noms["a"], "b"].
                        LibellesGroupes.nomParDefaut(membres.map { noms[it] ?: it })
                    }
                    valider(initial.copy(nom = saisi, membres = membres, mode = mode))
                },
                modifier = Modifier.testTag("groupe-valider"),
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = annuler) { Text(stringResource(R.string.action_annuler)) }
        },
        title = { Text(stringResource(R.string.contenu_groupe_titre)) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The field shows the raw value as typed, and OK trims it only once, when the
                // group is built.
                OutlinedTextField(
                    nom,
                    onValueChange = { nom = it },
                    label = { Text(stringResource(R.string.contenu_groupe_nom)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("groupe-nom"),
                )
                // There is one row per ModeGroupe entry, and the whole row is selectable, so
                // tapping the label also picks that mode.
                ModeGroupe.entries.forEach { m ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(
                                selected = m == mode,
                                onClick = { mode = m },
                                role = Role.RadioButton,
                            )
                            .testTag("groupe-mode-" + m.code),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so that only the row handles the click. The row also
                        // carries the radio-button role, so the button and the row do not act
                        // twice.
                        RadioButton(selected = m == mode, onClick = null)
                        Text(
                            LibellesGroupes.mode(m),
                            Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                Text(
                    "\u00c9missions, dans l'ordre (la copie gard\u00e9e est celle de la premi\u00e8re)",
                    style = MaterialTheme.typography.labelLarge,
                )
                // index disables Monter on the first row. With three members, every Retirer is
                // enabled; after one removal the size is 2 and all of them turn off. membres - id
                // drops only the first entry equal to id.
                membres.forEachIndexed { index, id ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A member with no entry in noms is shown by its id.
                        Text(
                            noms[id] ?: id,
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The offset -1 is passed to MesEmissions.deplacer, and the list it
                        // returns replaces membres.
                        TextButton(
                            onClick = { membres = MesEmissions.deplacer(membres, id, -1) },
                            modifier = Modifier.testTag("groupe-monter-" + id),
                            enabled = index > 0,
                        ) { Text("Monter") }
                        // Un groupe garde au moins deux membres.
                        TextButton(
                            onClick = { membres = membres - id },
                            modifier = Modifier.testTag("groupe-retirer-" + id),
                            enabled = membres.size > 2,
                        ) { Text("Retirer") }
                    }
                }
            }
        },
    )
}
