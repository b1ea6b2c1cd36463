package fr.talraria.aceradios.ui.emissions

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.ui.Telecommande
import kotlinx.coroutines.launch

/**
 * Bouton « Partager un instant » de la lecture audio. Au clic, calcule l'instant de
 * l'épisode en cours puis affiche la feuille de partage correspondante.
 */
@Composable
fun BoutonInstant(
    telecommande: Telecommande,
    emission: String,
    episode: String,
    titre: String,
) {
    val context = LocalContext.current
    val radios = getRadios(context)
    // Coroutine liée au cycle de vie du composable.
    val scope = rememberCoroutineScope()
    // État d'instant en cours d'affichage ; null = rien d'affiché.
    val courant = remember { mutableStateOf<InstantCourant?>(null) }

    IconButton(
        onClick = {
            scope.launch {
                courant.value = instantDeLEpisode(radios, telecommande, emission, episode, titre)
            }
        },
        modifier = Modifier.testTag("lecture-partager-instant"),
    ) {
        Icon(
            imageVector = Lucide.Plus,
            contentDescription = "Partager un instant",
        )
    }

    courant.value?.let { etat ->
        FeuillePartageInstant(
            i = etat,
            fermer = { courant.value = null },
        )
    }
}
