/*
 * Turns a per-item span function into an index-based one for the lazy grid.
 */
package fr.talraria.aceradios.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("KotlinLambdaToFunctionReference")
class GrilleStationsSpanItems(
  private val span: ((LazyGridItemSpanScope, Any?) -> GridItemSpan),
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
    // The span scope is passed on unchanged, so span can still read values such as maxLineSpan.
    // For p2 = 2 the call is span(scope, items[2]).
    return span(p1,items[p2])
  }
}
