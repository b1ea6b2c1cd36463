package fr.talraria.aceradios.coeur

/** Antenne d'un réseau NRJ : identifiant, marque et URL du flux. */
data class CibleNrj(val id: Int, val marque: String, val url: String)
