package fr.talraria.aceradios.coeur

/** Décalage [s] et s'il est confirmé. */
data class DecalageNrj(val s: Long, val confirme: Boolean)
