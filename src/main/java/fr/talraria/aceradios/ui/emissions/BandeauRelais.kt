/*
 * Shows a banner for the download or relay in progress. Both texts are read from `EtatLecture`
 * flows that are collected with lifecycle awareness. When both are null, nothing is drawn.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import fr.talraria.aceradios.lecture.EtatLecture

/** Bandeau qui affiche le téléchargement ou le relais en cours, s'il y en a un. */
@Composable
internal fun BandeauRelais(modifier: Modifier = Modifier) {
    val relais by EtatLecture.relais.collectAsStateWithLifecycle()
    // Le téléchargement prime sur le relais.
    val telechargement by EtatLecture.telechargement.collectAsStateWithLifecycle()
    // If both values are null the function returns before `Text`, so the banner takes up no space.
    val texte = telechargement ?: relais ?: return
    // Long text is cut after two lines with an ellipsis. The caller's modifier is applied first,
    // then full width, padding and the test tag.
    Text(
        text = texte,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("relais-emission"),
    )
}
