/*
 * Turns a per-element content-type function into one taking a position in items.
 */
package fr.talraria.aceradios.ui

internal class TypeContenuItem(private val typeContenu: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeContenu(items[index])
}
