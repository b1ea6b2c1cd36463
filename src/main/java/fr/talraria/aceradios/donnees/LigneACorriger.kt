/*
 * Holds one row to correct as id, raisons, etat and le.
 */
package fr.talraria.aceradios.donnees

data class LigneACorriger(val id: Long, val raisons: String, val etat: String, val le: Long)
