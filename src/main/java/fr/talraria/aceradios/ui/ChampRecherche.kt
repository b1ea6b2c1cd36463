/*
 * Draws a single-line outlined search field for stations whose leading magnifier appears only when
 * there is room for it. It measures the placeholder in bodyLarge and asks loupeTient whether that
 * width still fits once the icon space and right margin are removed. The placeholder itself
 * shrinks through bodyLarge, bodyMedium and bodySmall via TexteAjuste. The caller owns the text:
 * edits, clearing and the keyboard search action all go back through its callbacks.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private const val INDICATION = "Rechercher"
/**
 * Subtracted from the field width together with MARGE_DROITE before comparing against the
 * placeholder width.
 */
private val PLACE_LOUPE = 52.dp // largeur réservée à la loupe
private val MARGE_DROITE = 16.dp

/** La loupe ne s'affiche que si l'indication reste lisible à côté d'elle. */
internal fun loupeTient(largeurChamp: Dp, largeurIndication: Dp): Boolean =
    largeurChamp - PLACE_LOUPE - MARGE_DROITE >= largeurIndication

/**
 * Champ de **recherche** des stations ; la loupe n'apparaît que si la largeur du champ le permet.
 */
@Composable
fun ChampRecherche(
    recherche: String,
    surRecherche: (String) -> Unit,
    surEntree: () -> Unit,
) {
    val t = MaterialTheme.typography
    val mesureur = rememberTextMeasurer()
    val densite = LocalDensity.current
    // The end padding is applied outside BoxWithConstraints, so maxWidth below is already reduced
    // by those 4.dp.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().padding(end = 4.dp)) {
        val largeurIndication = with(densite) {
            // The measurer returns pixels; converting to Dp makes the result comparable with
            // maxWidth.
            mesureur.measure(INDICATION, t.bodyLarge, maxLines = 1).size.width.toDp()
        }
        // Example: at 200.dp wide with a 90.dp placeholder, 200 − 52 − 16 = 132 ≥ 90, so the icon
        // shows; at 150.dp the room is 82 and it is hidden.
        val loupeVisible = loupeTient(maxWidth, largeurIndication)
        OutlinedTextField(
            value = recherche,
            onValueChange = surRecherche,
            modifier = Modifier.fillMaxWidth().testTag("recherche-stations"),
            singleLine = true,
            textStyle = t.bodyLarge,
            leadingIcon = if (loupeVisible) {
                {
                    // GrilleRecherche passes a null description, so the semantics modifier is what
                    // gives the icon its accessible label.
                    GrilleRecherche(
                        opacite = 0.7f,
                        Modifier.semantics { contentDescription = INDICATION },
                    )
                }
            } else {
                // A null icon removes the leading slot, leaving its width to the placeholder.
                null
            },
            placeholder = { TexteAjuste(INDICATION, listOf(t.bodyLarge, t.bodyMedium, t.bodySmall)) },
            trailingIcon = if (recherche.isEmpty()) null else {
                { IconButton(onClick = { surRecherche("") }) { GrilleFermer() } }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { surEntree() }),
            shape = RoundedCornerShape(24.dp),
        )
    }
}

/** Loupe du champ de recherche, à l'opacité [opacite]. */
@Composable
fun GrilleRecherche(opacite: Float, modifier: Modifier = Modifier) =
    Icon(Icons.Filled.Search, contentDescription = null, modifier = modifier.alpha(opacite))

/** Croix qui vide le champ de recherche. */
@Composable
fun GrilleFermer() = Icon(Icons.Filled.Close, contentDescription = "Effacer la recherche")

/** [texte] sur une ligne, au premier des [styles] où il tient en entier, sinon au dernier. */
@Composable
fun TexteAjuste(texte: String, styles: List<TextStyle>) {
    val mesureur = rememberTextMeasurer()
    BoxWithConstraints {
        // Both sides are in pixels. Example: with 100 px available, a 120 px bodyLarge is skipped
        // and a 95 px bodyMedium is chosen.
        val style = styles.firstOrNull {
            mesureur.measure(texte, it, maxLines = 1).size.width <= constraints.maxWidth
        } ?: styles.last()
        Text(texte, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
