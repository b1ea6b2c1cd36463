/*
 * Lays out the settings screen as a search field plus a content area that shows search results,
 * the open rubric, or the rubric grid. On a large screen a 300 dp side column holds the field and
 * the rubric list beside the content; otherwise the field sits above the content. The query text
 * and the open rubric id are shared MutableState, so typing or opening a rubric recomposes both
 * parts.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import fr.talraria.aceradios.coeur.CarteReglage
import fr.talraria.aceradios.coeur.ReglagesRecherche
import fr.talraria.aceradios.coeur.RubriqueReglages

@Composable
fun ContenuReglages(
    marges: PaddingValues,
    recherche: MutableState<String>,
    modele: RadiosViewModel,
    actuelle: RubriqueReglages?,
    rubriqueId: MutableState<String?>,
    grandEcran: Boolean,
) {
    // Recomputed from the query on each recomposition; with a blank query these results are never
    // displayed, because the content branch checks the query first.
    val resultats = ReglagesRecherche.chercher(recherche.value)
    // Built as a lambda taking a Modifier so each layout can size the same content its own way:
    // weighted and full size beside the list, weighted and full width under the field.
    val contenu: @Composable (Modifier) -> Unit = { modifier ->
        EcranReglagesContenu(
            resultats = resultats,
            modele = modele,
            actuelle = actuelle,
            rubriqueId = rubriqueId,
            recherche = recherche,
            modifier = modifier,
        )
    }

    Column(
        modifier = Modifier
            .padding(marges)
            .fillMaxSize(),
    ) {
        if (grandEcran) {
            Row(modifier = Modifier.fillMaxSize()) {
                // Opening a rubric from this list also empties the query, otherwise the search
                // results would keep covering the rubric just chosen.
                Column(modifier = Modifier.width(300.dp).fillMaxSize()) {
                    ChampRechercheReglages(
                        valeur = recherche.value,
                        onChange = { recherche.value = it },
                        modifier = Modifier.padding(16.dp),
                    )
                    // While a search is typed, no rubric is shown as selected
                    ListeRubriques(
                        selection = if (recherche.value.isBlank()) actuelle else null,
                        modifier = Modifier.weight(1f),
                        ouvrir = {
                            rubriqueId.value = it.id
                            recherche.value = ""
                        },
                    )
                }
                contenu(Modifier.weight(1f).fillMaxSize())
            }
        } else {
            ChampRechercheReglages(
                valeur = recherche.value,
                onChange = { recherche.value = it },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            contenu(Modifier.weight(1f).fillMaxWidth())
        }
    }
}

/** Ce qui tient sous le champ de recherche : les résultats d'une recherche, la rubrique ouverte,
 *  sinon la grille des rubriques. */
@Composable
private fun EcranReglagesContenu(
    resultats: List<CarteReglage>,
    modele: RadiosViewModel,
    actuelle: RubriqueReglages?,
    rubriqueId: MutableState<String?>,
    recherche: MutableState<String>,
    modifier: Modifier,
) {
    // Order matters: a non-blank query wins over an open rubric, and the grid appears only when
    // neither applies, where picking a card just sets the rubric id.
    when {
        recherche.value.isNotBlank() -> ResultatsReglages(recherche.value, resultats, modele, modifier)
        actuelle != null -> ContenuRubrique(actuelle, modele, modifier)
        else -> GrilleRubriques(modifier) { rubriqueId.value = it.id }
    }
}
