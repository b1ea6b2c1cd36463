/*
 * Shows a warning dialog that tells the user about a separate application and offers a link to
 * download it. Whether it appears depends on two lifecycle-aware state flows from getRadios(). The
 * dialog is drawn only while the warning store's aMontrer is true and the startup's visible is
 * false. The confirm button reports the acknowledgement back to the store through compris().
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.coeur.TexteSeparation
import fr.talraria.aceradios.getRadios

/**
 * Information initiale : MyMusic est désormais une application séparée,
 * avec un lien pour la télécharger.
 */
@Composable
fun FenetreAvertissementSeparation() {
    val depot = LocalContext.current.getRadios().avertissementSeparation
    val montrer by depot.aMontrer.collectAsStateWithLifecycle()
    // Both flows are collected only while the lifecycle is at least STARTED, so a change to either
    // one recomposes this function and can show or hide the dialog.
    val visible by LocalContext.current.getRadios().demarrage.visible.collectAsStateWithLifecycle()
    val liens = LocalUriHandler.current

    // Rien à montrer tant que l'avertissement est déjà compris ou que le démarrage est affiché.
    if (!montrer || visible) return

    // onDismissRequest does nothing, so tapping outside the dialog or pressing back never closes
    // it. It goes away only when the store's state changes.
    AlertDialog(
        modifier = Modifier.testTag("avertissement-separation"),
        onDismissRequest = {},
        title = {
            Text(
                TexteSeparation.TITRE,
                fontWeight = FontWeight.Bold,
            )
        },
        text = { Text(TexteSeparation.CORPS) },
        dismissButton = {
            TextButton(
                onClick = { liens.openUri(TexteSeparation.PAGE_MYMUSIC) },
                modifier = Modifier.testTag("avertissement-separation-telecharger"),
            ) {
                // Opening the download page does not count as acknowledging the warning, so the
                // dialog stays up afterwards.
                Text(TexteSeparation.BOUTON_TELECHARGER)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { depot.compris() },
                modifier = Modifier.testTag("avertissement-separation-compris"),
            ) {
                Text(TexteSeparation.BOUTON)
            }
        },
    )
}
