/*
 * Adapts an item key function to indices by reading items at each index.
 */
package fr.talraria.aceradios.ui

internal class ClePourIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
