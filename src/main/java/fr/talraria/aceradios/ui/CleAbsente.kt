/*
 * Key function that ignores its item and always returns null.
 */
package fr.talraria.aceradios.ui

internal object CleAbsente : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
