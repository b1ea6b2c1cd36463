package fr.talraria.aceradios.donnees

/** Une empreinte gardée localement : un hash, l'extrait d'où il vient et son décalage. */
data class EmpreinteLocale(val hash: Int, val extrait: Long, val decalage: Int)
