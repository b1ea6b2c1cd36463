/*
 * Turns a per-item key function into an index-based one by applying key to items[p1].
 */
package fr.talraria.aceradios.ui

@Suppress("KotlinLambdaToFunctionReference")
class GrilleStationsCleImbriquee(
  private val key: ((Any?) -> Any),
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(p1: Int): Any {
    return key(items[p1])
  }
}
