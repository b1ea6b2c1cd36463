/*
 * Offers a "report a problem" action only when coeur.problemes.peutSignaler accepts the emission
 * and episode. That check is cached and redone when the device info changes. EntreeProbleme adds
 * an item to a caller's dropdown and hands the click back to the caller. MenuProbleme owns its own
 * overflow button, dropdown and sheet state, and opens FeuilleProbleme itself.
 */
package fr.talraria.aceradios.ui.signalement

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.R
import fr.talraria.aceradios.radios

@Composable
fun rememberPeutSignaler(emission: String, episode: String?): Boolean {
    val contexte = LocalContext.current
    val coeur = contexte.radios
    // The collected device info only serves as a remember key, so each new emission of it reruns
    // peutSignaler.
    val appareil by coeur.appareil.infos.collectAsStateWithLifecycle()
    // Recalculé quand les infos de l'appareil changent
    return remember(appareil, emission, episode) {
        coeur.problemes.peutSignaler(emission, episode)
    }
}

/** Entree de menu demarrant le flux de probleme. */
@Composable
fun EntreeProbleme(demande: DemandeProbleme, choisir: () -> Unit) {
    // Returning early emits nothing, so the entry disappears from the caller's menu rather than
    // showing disabled.
    if (!rememberPeutSignaler(demande.emission, demande.episode)) return
    DropdownMenuItem(
        text = { Text(stringResource(R.string.commande_signaler_probleme)) },
        onClick = choisir,
        modifier = Modifier.testTag("signaler-probleme"),
    )
}

/** Bouton de menu ouvrant la feuille de signalement d'un probleme. */
@Composable
fun MenuProbleme(demande: DemandeProbleme) {
    if (!rememberPeutSignaler(demande.emission, demande.episode)) return
    // These are separate flags, so the sheet can stay open after the dropdown closes.
    var menu by remember { mutableStateOf(false) }
    var feuille by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = { menu = true },
            modifier = Modifier.testTag("menu-probleme"),
        ) {
            Icon(Icons.Filled.MoreVert, contentDescription = null)
        }
        DropdownMenu(
            expanded = menu,
            onDismissRequest = { menu = false },
        ) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.commande_signaler_probleme)) },
                onClick = {
                    menu = false
                    feuille = true
                },
                modifier = Modifier.testTag("signaler-probleme"),
            )
        }
    }
    // The dismissal callback clears the flag, which removes the sheet from composition until the
    // item is chosen again.
    if (feuille) {
        FeuilleProbleme(demande) { feuille = false }
    }
}
