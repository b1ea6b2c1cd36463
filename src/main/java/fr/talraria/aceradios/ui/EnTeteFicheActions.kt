package fr.talraria.aceradios.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.coeur.TitreAime

/**
 * Contenu de l'en-tête de fiche d'un titre : chip « écouter sur la station » (si la
 * station diffuseuse est connue) et boutons « YouTube Music » + « Copier le lien ».
 */
@Composable
internal fun FlowRowScope.EnTeteFicheActions(
    station: Station?,
    ouvrirStation: (String) -> Unit,
    etat: EtatFicheTitre,
    aime: TitreAime?,
    context: Context,
    presse: ClipboardManager,
) {
    // Only shown when the broadcasting station is known; a null station leaves just the two
    // YouTube Music chips. The click passes only the station id.
    if (station != null) {
        AssistChip(
            onClick = { ouvrirStation(station.id) },
            label = { enTeteFicheStationLabel(station) },
            modifier = Modifier.testTag("ecouter-station-fiche"),
        )
    }
    // Lien YouTube Music du morceau, partagé par les boutons « ouvrir » et « copier ».
    val lien =
        adresseMorceau(etat.artiste, etat.titre, aime?.youtube)
    // Opens the same link the copy chip puts on the clipboard, handing ouvrirLien the YouTube
    // Music app's package name.
    AssistChip(
        onClick = { ouvrirLien(context, lien, "com.google.android.apps.youtube.music") },
        label = { Text("YouTube Music") },
        modifier = Modifier.testTag("youtube-music-fiche"),
    )
    // The toast is the only sign that the copy worked, since writing to the clipboard changes
    // nothing on screen.
    AssistChip(
        onClick = {
            presse.setText(AnnotatedString(lien))
            Toast.makeText(context, "Lien YouTube Music copié.", Toast.LENGTH_SHORT).show()
        },
        label = { Text("Copier le lien") },
    )
}
