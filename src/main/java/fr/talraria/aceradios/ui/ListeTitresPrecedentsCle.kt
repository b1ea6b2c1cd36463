package fr.talraria.aceradios.ui

// Clé de l'élément placé à un index donné de la liste
class ListeTitresPrecedentsCle(
    val key: (Any?) -> Any?,
    val items: List<*>,
) : (Int) -> Any? {
    /**
     * items[index] throws when index falls outside items; key receives the item itself.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
