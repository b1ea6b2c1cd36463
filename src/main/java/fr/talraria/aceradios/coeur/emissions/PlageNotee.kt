package fr.talraria.aceradios.coeur.emissions

/** Une pub notée par l'auditeur, bornes en millisecondes. */
data class PlageNotee(val debutMs: Long, val finMs: Long)
