package fr.talraria.aceradios.coeur.emissions

/** Une position de lecture ; [environ] quand elle n'est qu'approchée. */
data class PositionInstant(val positionMs: Long, val environ: Boolean)
