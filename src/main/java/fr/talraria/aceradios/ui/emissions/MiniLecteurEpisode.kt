package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.res.painterResource
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import fr.talraria.aceradios.R
import fr.talraria.aceradios.lecture.EtatLecture
import fr.talraria.aceradios.ui.EtatTelecommande
import fr.talraria.aceradios.ui.MiniLecteurCommun
import fr.talraria.aceradios.ui.Telecommande

/**
 * Miniature en bas d'écran à l'écoute d'un épisode de podcast — [MiniLecteurCommun]
 * avec, en supplément, la progression de l'épisode et ses commandes sous la ligne
 * de commandes, ainsi qu'un bouton vers l'épisode suivant quand il y en a un.
 */
@Composable
fun MiniLecteurEpisode(
    lecture: EtatTelecommande,
    telecommande: Telecommande,
    ouvrir: () -> Unit,
) {
    // Reading the state with the lifecycle recomposes this miniature whenever a next episode
    // appears or disappears, and stops collecting while the screen is not at least started.
    val enPlayliste = EtatLecture.suivant.collectAsStateWithLifecycle().value
    // While loading, the title is always "Chargement…"; otherwise a null or empty title falls back
    // to "Émission".
    MiniLecteurCommun(
        image = {
            ImageEmission(
                url = lecture.image,
                nom = lecture.sousTitre.orEmpty(),
                modifier = Modifier
                    .size(64.dp)
                    .testTag("mini-lecteur-emission"),
            )
        },
        titre = if (lecture.attente) "Chargement…" else lecture.titre?.ifEmpty { "Émission" } ?: "Émission",
        sousTitre = lecture.sousTitre.orEmpty(),
        joue = lecture.joue,
        ouvrir = ouvrir,
        basculer = telecommande::basculerLecture,
        arreter = telecommande::arreter,
        avant = if (enPlayliste) {
            {
                // Tests can find this button by its tag, so keep "episode-suivante" unchanged.
                IconButton(
                    onClick = telecommande::suivant,
                    modifier = Modifier.testTag("episode-suivante"),
                ) {
                    Image(R.drawable.suivante, description = "Épisode suivant")
                }
            }
        } else {
            // With no next episode the slot gets null, not a button.
            null
        },
        supplement = {
            ProgressionEpisode(telecommande, false)
            CommandesEpisode(telecommande)
        },
    )
}

/** Une image des ressources, décrite par [description]. */
@Composable
private fun Image(id: Int, description: String) = Icon(painterResource(id), contentDescription = description)
