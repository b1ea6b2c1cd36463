package fr.talraria.aceradios.coeur

/** Trie la liste par l'ordre naturel de la clé extraite, ascendant (faux) ou descendant (vrai). */
fun <T, C : Comparable<C>> List<T>.trierParCle(descendant: Boolean = false, cle: (T) -> C): List<T> =
    map { it to cle(it) }
        .let { if (descendant) it.sortedByDescending { (_, cleValeur) -> cleValeur } else it.sortedBy { (_, cleValeur) -> cleValeur } }
        .map { (objet, _) -> objet }
