/*
 * An episode's outcome: a kept flag, and a reason whose text before the first ':' groups
 * rejections.
 */
package fr.talraria.aceradios.coeur.emissions

data class Verdict(val garde: Boolean, val raison: String)
