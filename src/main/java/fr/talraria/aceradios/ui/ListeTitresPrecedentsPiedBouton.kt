/*
 * Labels the show-more button with the shown count over the total number of rows.
 */
package fr.talraria.aceradios.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.coeur.grilles.LignePrecedente
import kotlin.math.min

@Composable
internal fun ListeTitresPrecedentsPiedBouton(
    lignes: List<PlaylistJour.Element<LignePrecedente>>,
    affichees: Int,
) {
    // min clamps the shown count to the total. For example, affichees 40 with 35 rows reads 35/35,
    // never 40/35.
    Text(
        text = "Afficher plus de titres (${min(
            affichees,
            lignes.size
        )}/${lignes.size})",
        color = MaterialTheme.colorScheme.primary
    )
}
