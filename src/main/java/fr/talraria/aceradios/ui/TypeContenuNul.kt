/*
 * Content-type function that returns null for any element it is given.
 */
package fr.talraria.aceradios.ui

internal object TypeContenuNul : (Any?) -> Any? {
    override fun invoke(element: Any?): Any? = null
}
