package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.Trouvee

/**
 * Type de contenu de l'élément à l'index donné.
 */
internal class GrilleItemContentType(
    private val contentType: (Trouvee) -> Any?,
    private val items: List<Trouvee>,
) : (Int) -> Any? {

    /**
     * Throws for an index outside items; a null content type is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
