/*
 * Renders the header text for one group of stations inside a lazy grid; an instance is used as the
 * composable item content, and invoke picks one of two styles from palier.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import fr.talraria.aceradios.coeur.Palier
import fr.talraria.aceradios.coeur.Trouvee

internal class EnteteGrille(
  private val palier: Palier,
  private val trouvees: List<Trouvee>,
) : @Composable LazyGridItemScope.() -> Unit {
  @Composable
  override operator fun invoke(scope: LazyGridItemScope) {
    // For EXACT the header shows only the tier label, in a muted label style, with the
    // "entete-exacte" test tag. Other tiers add the size of the whole trouvees list, so with three
    // entries it reads "libelle · 3".
    if (palier == Palier.EXACT) {
      Text(
        text = palier.libelle,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier
          .padding(
            top = 6.dp,
            start = 4.dp
          )
          .testTag("entete-exacte"),
      )
    } else {
      Text(
        text = palier.libelle + " · " + (trouvees.size),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(
          top = 6.dp,
          start = 4.dp
        ),
      )
    }
  }
}
