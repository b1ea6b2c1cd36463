/*
 * Groups flux, titre and priorite into one immutable value with generated equality and copy.
 */
package fr.talraria.aceradios.coeur.emissions

data class SuiviPodcasts(val flux: String, val titre: String, val priorite: Int)
