package fr.talraria.aceradios.coeur.grilles

/** Un jour de la semaine-type : date de lecture, complétude et émissions. */
data class JourType(val luLe: Long, val complet: Boolean, val emissions: List<EmissionType>)
