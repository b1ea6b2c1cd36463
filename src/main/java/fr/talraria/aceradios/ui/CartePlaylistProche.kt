package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.EtatPlaylistProche
import fr.talraria.aceradios.coeur.Station
import fr.talraria.aceradios.lecture.EtatLecture

/**
 * Carte affichée pendant la lecture d'une playlist proche d'une radio (hors
 * direct) : elle indique le nombre de titres joués par le lecteur musical et
 * propose de revenir à la radio. Sans playlist proche, la carte n'est pas
 * affichée.
 */
@Composable
fun CartePlaylistProche(
    telecommande: Telecommande,
    modifier: Modifier = Modifier,
) {
    // Collection runs only while the lifecycle is at least STARTED; a null value returns before
    // anything is drawn, so no empty card takes space.
    val proche = EtatLecture.playlistProche.collectAsStateWithLifecycle().value ?: return
    val context = LocalContext.current
    // La station du catalogue est préférée ; à défaut, une station minimale
    // est construite à partir de l'identifiant et du nom de la playlist proche.
    val catalogue = getRadios(context).catalogue.catalogue
    // The catalogue is captured at composition, but the station is looked up only when the button
    // is clicked.
    CarteDecrochage(
        proche = proche,
        modifier = modifier,
        revenir = {
            val station = catalogue?.station(proche.stationId) ?: Station(
                proche.stationId,
                proche.stationNom,
                "",
            )
            telecommande.ecouter(station)
        },
    )
}

/**
 * The return action comes in as a lambda, so this card never touches the catalogue or the remote
 * control.
 */
@Composable
private fun CarteDecrochage(
    proche: EtatPlaylistProche,
    modifier: Modifier,
    revenir: () -> Unit,
) {
    val forme = RoundedCornerShape(12.dp)
    // The test tags on this surface, its title and its button let UI tests find the card and
    // trigger the return.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 480.dp)
            .testTag("carte-playlist-proche"),
        shape = forme,
        color = MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = proche.libelle,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.testTag("playlist-proche-libelle"),
            )
            Text(
                text = "Hors direct : ${proche.titres} titres joués par votre lecteur " +
                    "musical, choisis près de cette radio.",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = revenir,
                modifier = Modifier.testTag("revenir-a-la-radio"),
            ) {
                // Limited to one line so a long label cannot make the button taller; extra text is
                // clipped.
                Text(proche.retour, maxLines = 1)
            }
        }
    }
}
