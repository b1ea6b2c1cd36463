/*
 * Shows a message when the current restriction has no matching radio but other stations do. The
 * count and the restriction label come from the Elargissement passed in, and nothing is stored
 * here. Widening the search is left entirely to the caller's callback.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Annonce qu'aucune radio ne correspond dans la restriction en cours alors que
 * d'autres stations en ont, et propose d'élargir la recherche à toutes les stations.
 */
@Composable
fun RechercheLimitee(e: Elargissement, chercherPartout: () -> Unit) {
    Column(
        modifier = Modifier
            .padding(16.dp)
            .testTag("recherche-limitee"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Counts above 1 take the plural: nombre 3 gives "3 radios correspondent". Every other
        // value gets the fixed text "1 radio correspond".
        val correspondent = if (e.nombre > 1) {
            "${e.nombre} radios correspondent"
        } else {
            "1 radio correspond"
        }
        Text("Aucune radio dans ${e.restriction}, mais $correspondent dans les autres stations.")
        // The button only calls chercherPartout, so the caller decides how the search is widened.
        Button(
            onClick = chercherPartout,
            modifier = Modifier
                .padding(top = 8.dp)
                .testTag("chercher-partout"),
        ) { Text("Chercher dans toutes les stations") }
        BoutonTrouverMaRadio()
    }
}
