/*
 * Holds one ad span as start and end milliseconds plus an exactness flag.
 */
package fr.talraria.aceradios.coeur.emissions

data class PubInstant(
    val debutMs: Long,
    val finMs: Long,
    val exacte: Boolean,
)
