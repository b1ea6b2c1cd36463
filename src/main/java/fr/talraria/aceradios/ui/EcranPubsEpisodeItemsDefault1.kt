/*
 * A function object that ignores its argument and always returns null.
 */
package fr.talraria.aceradios.ui

object EcranPubsEpisodeItemsDefault1 : Function1<Any?, Nothing?> {
    override fun invoke(`value`: Any?) : Nothing? {
        return null
    }
}
