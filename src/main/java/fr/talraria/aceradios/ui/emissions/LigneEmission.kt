/*
 * Draws one tappable row for a programme: a 48 dp image, then its name on up to two lines and,
 * when not blank, a one-line precision beneath it. Tapping anywhere on the row calls choisir. The
 * tag argument becomes the row's test tag, so each row can be told apart in UI tests.
 */
package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun LigneEmission(nom: String, precision: String, image: String?, tag: String, choisir : () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = choisir)
            .padding(vertical = 6.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ImageEmission(image, nom, Modifier.size(48.dp))
        // weight(1f) gives the text column the width left after the 48 dp image and the 12 dp gap,
        // so long names ellipsize instead of widening the row.
        val modifier = Modifier.weight(1f)
        Column(modifier, Arrangement.Top, Alignment.Start) {
            Text(
                text = nom,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis, maxLines = 2
            )
            // A blank precision such as "  " adds no second line, leaving the name alone beside
            // the image.
            if (precision.isNotBlank()) {
                Text(
                    text = precision,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
        }
    }
}
