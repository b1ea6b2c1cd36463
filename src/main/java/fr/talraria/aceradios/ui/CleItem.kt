/*
 * Turns a per-element key function into one taking a position in items.
 */
package fr.talraria.aceradios.ui

internal class CleItem(private val cle: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any = cle(items[index])
}
