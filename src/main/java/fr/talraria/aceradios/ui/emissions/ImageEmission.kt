/*
 * Draws a rounded, tinted frame with the name's first non-blank character uppercased in the
 * centre, then lays the remote image over it when a URL is given, so the letter shows until the
 * image covers it.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.Locale

/**
 * Cadre d'une émission : **initiale** en fond, **photo au-dessus** si on en a
 * une.
 */
@Composable
fun ImageEmission(url: String?, nom: String, modifier: Modifier = Modifier) {
    // Clipping comes before the background so the fill follows the rounded corners too.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // Dessous : l'initiale, centrée dans la case.
        Text(
            text = nom.trim().take(1).uppercase(Locale.ROOT),
            style = MaterialTheme.typography.titleLarge,
        )
        // A null, empty or whitespace-only URL skips the image, leaving only the letter; a blank
        // name leaves an empty frame.
        if (!url.isNullOrBlank()) {
            // matchParentSize makes the image cover the box without changing its size, and Crop
            // fills it by cutting the overflow.
            AsyncImage(
                model = url,
                contentDescription = null,      // décoratif
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
