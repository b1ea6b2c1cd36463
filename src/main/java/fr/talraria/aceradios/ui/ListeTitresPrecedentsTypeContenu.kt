package fr.talraria.aceradios.ui

// Type de contenu de l'élément placé à un index donné de la liste
class ListeTitresPrecedentsTypeContenu(
    val contentType: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    /**
     * items[index] throws when index falls outside items; contentType receives the item.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
