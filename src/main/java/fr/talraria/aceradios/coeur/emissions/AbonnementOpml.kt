/*
 * Pairs a name with a feed string; equality and hashing use both fields.
 */
package fr.talraria.aceradios.coeur.emissions

data class AbonnementOpml(val nom: String, val flux: String)
