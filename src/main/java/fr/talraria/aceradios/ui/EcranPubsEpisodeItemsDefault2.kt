/*
 * Resolves a list index to a key by applying the supplied key function to the PlagePub stored at
 * that position in items.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.emissions.PlagePub

class EcranPubsEpisodeItemsDefault2(private val key: Function1<PlagePub, Any>, private val items: List<PlagePub>) : Function1<Int, Any> {
    override fun invoke(index: Int) : Any {
        return key.invoke(this.items[index])
    }
}
