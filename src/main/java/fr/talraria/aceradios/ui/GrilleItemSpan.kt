/*
 * Turns a span rule written for a found entry into the index-based form the lazy grid expects.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import fr.talraria.aceradios.coeur.Trouvee

/**
 * Largeur de l'élément à l'index donné.
 */
internal class GrilleItemSpan(
    private val span: (LazyGridItemSpanScope, Trouvee) -> GridItemSpan,
    private val items: List<Trouvee>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * The entry is looked up by index in items, so index must be within that list.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
