/*
 * Resolves a list index to a content type by applying the supplied function to the PlagePub at
 * that position; the result may be null.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.emissions.PlagePub

class EcranPubsEpisodeItemsDefault3(private val contentType: Function1<PlagePub, Any?>, private val items: List<PlagePub>) : Function1<Int, Any?> {
    override fun invoke(index: Int) : Any? {
        return contentType.invoke(this.items[index])
    }
}
