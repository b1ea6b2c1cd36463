/*
 * Pairs a restriction string with an integer count as an immutable value with generated equality
 * and copy.
 */
package fr.talraria.aceradios.ui

data class Elargissement(val restriction: String, val nombre: Int)
