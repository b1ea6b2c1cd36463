/*
 * Shows a modal bottom sheet with three actions for one track, built from the artist, title and
 * optional videoId it receives. The link is computed once per composition and shared by both
 * "open" buttons. Only the main button closes the sheet after acting. Every close goes through the
 * caller's fermer callback.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.RequeteMorceau

/**
 * Feuille contextuelle du morceau en cours :
 *  - « Ouvrir ce morceau ↗ » : lien vers la vidéo (videoId), sinon vers la recherche ;
 *  - « Rechercher dans NewPipe » : recherche de l'artiste et du titre ;
 *  - « Ouvrir avec ↗ » : choix de l'application.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeuilleMorceau(
    artiste: String,
    titre: String,
    videoId: String?,
    fermer: () -> Unit
) {
    // Read here because LocalContext is only available during composition; the click lambdas use
    // it later.
    val ctx = LocalContext.current
    // Recomputed on every recomposition, so both open buttons always target the same address for
    // the current arguments.
    val adresse = adresseMorceau(artiste, titre, videoId)
    // Swiping the sheet away or tapping outside it calls fermer, the same callback the main button
    // calls.
    ModalBottomSheet(onDismissRequest = fermer) {
        // Vertical scrolling keeps the buttons reachable on short screens, and the test tag lets
        // UI tests find the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("feuille-morceau")
        ) {
            Text(RequeteMorceau.texte(artiste, titre), style = MaterialTheme.typography.titleMedium)
            // Ouvre le morceau puis ferme la feuille.
            Button(
                onClick = { ouvrirMorceau(ctx, adresse); fermer() },
                modifier = Modifier.padding(top = 8.dp)
            ) {
                // The label depends only on whether videoId is null.
                Text(if (videoId != null) "Ouvrir ce morceau ↗" else "Ouvrir la recherche ↗")
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Unlike the main button, this does not call fermer, so the sheet stays open.
                OutlinedButton(onClick = { rechercherDansNewPipe(ctx, artiste, titre) }) {
                    Text("Rechercher dans NewPipe")
                }
                // Uses the same adresse as the main button but leaves the sheet open.
                OutlinedButton(onClick = { ouvrirMorceauAvecChoix(ctx, adresse) }) {
                    Text("Ouvrir avec ↗")
                }
            }
        }
    }
}
