/*
 * Pairs a Double duration with a Long size that may be null.
 */
package fr.talraria.aceradios.coeur.emissions

data class FichierVise(val dureeS: Double, val taille: Long?)
