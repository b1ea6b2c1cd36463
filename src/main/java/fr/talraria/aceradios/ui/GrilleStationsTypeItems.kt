/*
 * Turns a per-item content-type function into an index-based one; the result, possibly null, is
 * contentType(items[p1]).
 */
package fr.talraria.aceradios.ui

@Suppress("KotlinLambdaToFunctionReference")
class GrilleStationsTypeItems(
  private val contentType: ((Any?) -> Any?),
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? {
    return contentType(items[p1])
  }
}
