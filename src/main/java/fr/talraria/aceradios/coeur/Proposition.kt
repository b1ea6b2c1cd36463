/*
 * Pairs a possibly null ProgrammeAndroid with a flag marking it obligatory.
 */
package fr.talraria.aceradios.coeur

data class Proposition(
    val programme: ProgrammeAndroid?,
    val obligatoire: Boolean,
)
