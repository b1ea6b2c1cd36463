/*
 * A key function that ignores its argument and always returns null.
 */
package fr.talraria.aceradios.ui

@Suppress("KotlinLambdaToFunctionReference")
object GrilleStationsCleAbsenteImbriquee : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? {
    return null
  }
}
