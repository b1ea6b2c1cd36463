package fr.talraria.aceradios.donnees

/** Une empreinte telle que stockée. */
data class LigneEmpreinte(val hash: Int, val extrait: Long, val decalage: Int)
