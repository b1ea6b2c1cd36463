package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Fait défiler la grille jusqu'à la carte de la station cible.
 *
 * Le rappel n'agit que si la carte n'est pas déjà à l'écran, ou si rien n'est
 * encore affiché.
 */
@Composable
fun RetourSurStation(etat: LazyGridState, ids: List<String>, cible: String?) {
    LaunchedEffect(cible, ids) {
        val c = cible ?: return@LaunchedEffect
        val index = ids.indexOf(c)
        if (index < 0) return@LaunchedEffect
        val visibles = etat.layoutInfo.visibleItemsInfo.map { it.index }
        // An empty visible list means the grid has not laid out yet, so it scrolls even if the
        // target index might already be on screen.
        if (visibles.isEmpty() || index !in visibles) etat.scrollToItem(index)
    }
}
