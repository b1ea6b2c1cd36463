/*
 * Holds an optional referer value, which is null when absent.
 */
package fr.talraria.aceradios.lecture

data class EnTetesLecture(val referer: String?)
