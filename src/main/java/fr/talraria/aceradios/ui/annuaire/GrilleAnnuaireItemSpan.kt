package fr.talraria.aceradios.ui.annuaire

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import fr.talraria.aceradios.coeur.CarteAnnuaire

/** Délègue à `span` la largeur de la carte à l'index donné. */
private class GrilleAnnuaireItemSpan(
    private val span: (LazyGridItemSpanScope, CarteAnnuaire) -> GridItemSpan,
    private val items: List<CarteAnnuaire>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Index must be within items; an out-of-range index throws from the list lookup.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
