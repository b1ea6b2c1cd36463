/*
 * Adapts an item content-type function to grid indices by reading items[index].
 */
package fr.talraria.aceradios.ui

internal class TypeDeContenu(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
