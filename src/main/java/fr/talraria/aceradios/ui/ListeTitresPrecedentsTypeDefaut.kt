package fr.talraria.aceradios.ui

// Type de contenu par défaut d'un élément de la liste : aucun
fun listeTitresPrecedentsTypeDefaut(it: Any?): Nothing? {
    // Returns null for every item, so all items share one content type.
    return null
}
