package fr.talraria.aceradios.ui.emissions

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Image d'émission avec, en incrustation en haut à droite, une pastille discrète indiquant
 * le nombre de contenus non écoutés (affiché « 99+ » au-delà de 99).
 */
@Composable
fun VisuelAvecPastille(
    emission: String?,
    nom: String,
    nonEcoutes: Int,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f),
        contentAlignment = Alignment.TopStart,
    ) {
        ImageEmission(
            url = emission,
            nom = nom,
            modifier = Modifier.matchParentSize(),
        )
        if (nonEcoutes > 0) {
            Badge(modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                Text(if (nonEcoutes > 99) "99+" else nonEcoutes.toString())
            }
        }
    }
}

/**
 * Ligne de texte d'une carte (titre ou numéro de piste), tronquée avec points de
 * suspension, sur une seule ligne par défaut. `important` distingue la ligne principale
 * (titre, en couleur de contenu) de la secondaire (numéro de piste, atténuée).
 */
@Composable
fun TexteCarte(
    texte: String,
    maxLignes: Int = 1,
    important: Boolean = false,
) {
    Text(
        text = texte,
        maxLines = maxLignes,
        overflow = TextOverflow.Ellipsis,
        style = if (important) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodySmall,
        color = if (important) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
