package fr.talraria.aceradios.coeur.emissions

/** Une plage du fichier audio, en octets : [debut] compris, [fin] exclue. */
data class PlageOctets(val debut: Long, val fin: Long)
