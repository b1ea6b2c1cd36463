package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import fr.talraria.aceradios.coeur.PointNouveaute

/** Contenu d'un élément de la grille « Quoi de neuf » : la carte du point à cet index. */
internal fun quoiDeNeufItemContenu(items: List<PointNouveaute>): @Composable LazyGridItemScope.(Int) -> Unit =
    { index ->
        CartePoint(items[index])
    }
