/*
 * Shows a confirmation dialog before marking a track as technical for one station, naming the
 * station from the catalogue. Confirming closes the dialog, then calls ecarterTitreTechnique and
 * shows a toast only when that call returns a non-null value. Cancelling or dismissing only calls
 * fermer.
 */
package fr.talraria.aceradios.ui

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.donnees.ecarterTitreTechnique

/**
 * Demande de confirmation avant d'écarter un titre comme « technique » (jingle, raccord,
 * annonce) ; une fois confirmé, le titre est écarté pour la station et signalé au site.
 */
@Composable
internal fun DialogueTitreTechnique(
    stationId: String,
    artiste: String,
    titre: String,
    fermer: () -> Unit,
) {
    val context = LocalContext.current
    val radios = getRadios(context)

    val stations = radios.catalogue.catalogue
    // Falls back to a generic phrase when the catalogue is null or has no station for stationId,
    // so the text always reads naturally.
    val nomStation = stations?.station(stationId)?.nom ?: "cette station"
    // Blank parts are dropped before joining: artiste "" with titre "X" gives "X", while "A" and
    // "X" give "A – X". No stray separator appears.
    val titreAffiche = listOf(artiste, titre).filter { it.isNotBlank() }.joinToString(" – ")

    AlertDialog(
        onDismissRequest = fermer,
        title = { Text("Écarter ce titre ?") },
        text = {
            Text(
                "« $titreAffiche » n'est pas un morceau (jingle, raccord, annonce de $nomStation) : " +
                    "il ne sera plus affiché, gardé dans l'historique, remonté ni proposé à « Obtenir » " +
                    "pour $nomStation, et il sera signalé au site. " +
                    "Pour revenir en arrière : Réglages → Titres techniques écartés.",
            )
        },
        confirmButton = {
            val onClick = remember(fermer, radios, stationId, artiste, titre, context, titreAffiche, nomStation) {
                {
                    // The dialog is closed whatever the result of the call below, so confirming
                    // never leaves it on screen.
                    fermer()
                    val emission = radios.ecarterTitreTechnique(stationId, artiste, titre)
                    // A null result shows no toast, so nothing tells the user the track was set
                    // aside.
                    if (emission != null) {
                        Toast.makeText(
                            context,
                            "« $titreAffiche » écarté pour $nomStation.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
            TextButton(
                onClick = onClick,
                modifier = Modifier.testTag("confirmer-titre-technique"),
            ) { Text("Écarter") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } },
    )
}
