package fr.talraria.aceradios.coeur

/** Un point précis à vérifier. */
data class Verification(val id: String, val theme: String, val faire: String, val attendu: String)
