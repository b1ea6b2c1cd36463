package fr.talraria.aceradios.coeur

/** Radio sur le mur : son nom, son groupe et son logo. */
data class StationMur(val nom: String, val groupe: String, val logo: String)
