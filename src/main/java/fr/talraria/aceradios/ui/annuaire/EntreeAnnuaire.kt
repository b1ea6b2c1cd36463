/*
 * Reads the directory state from the app's radios object and drives a drawer item and its switch
 * from it. Turning the directory on, either with the switch or by tapping the inactive entry, only
 * raises a dialog flag; activation and navigation happen once the dialog is confirmed. Turning it
 * off launches desactiver in a coroutine and leaves the screen at once if it was selected.
 */
package fr.talraria.aceradios.ui.annuaire

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.radios
import kotlinx.coroutines.launch

/**
 * Entrée du tiroir pour l'annuaire Icecast. L'interrupteur porte l'état de
 * l'annuaire ; l'activer demande une confirmation, le désactiver quitte
 * l'écran de l'annuaire s'il est sélectionné.
 */
@Composable
fun EntreeAnnuaire(
    selectionnee: Boolean,
    choisir: () -> Unit,
    quitter: () -> Unit,
) {
    val radios = LocalContext.current.radios
    val etat by radios.annuaire.etat.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    // Saveable, so an open confirmation dialog survives configuration changes such as rotation.
    var dialogue by rememberSaveable { mutableStateOf(false) }

    // Selected needs the directory to be active too, so a stale selectionnee never highlights a
    // disabled entry.
    NavigationDrawerItem(
        label = { Text("Annuaire") },
        selected = selectionnee && etat.actif,
        onClick = { if (etat.actif) choisir() else dialogue = true },
        modifier = Modifier.heightIn(min = 56.dp).testTag("entree-annuaire-icecast"),
        badge = {
            Switch(
                checked = etat.actif,
                onCheckedChange = { actif ->
                    if (actif) {
                        dialogue = true
                    } else {
                        // Launched in the composable's scope, so quitter below runs without
                        // waiting for desactiver to finish.
                        coroutineScope.launch { radios.annuaire.desactiver() }
                        if (selectionnee) quitter()
                    }
                },
                modifier = Modifier.testTag("annuaire-interrupteur"),
            )
        },
    )

    if (dialogue) {
        DialogueActivation(
            confirmer = {
                dialogue = false
                radios.annuaire.activer()
                choisir()
            },
            annuler = { dialogue = false },
        )
    }
}
