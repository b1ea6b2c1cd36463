package fr.talraria.aceradios.coeur.emissions

/** Une écoute importée dont l'épisode n'est pas encore trouvé : sa clé et sa position (null : fini). */
data class Orphelin(val cle: String, val positionMs: Long?)
