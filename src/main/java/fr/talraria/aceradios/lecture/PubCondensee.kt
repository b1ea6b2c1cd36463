package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.emissions.LibellesCondensation
import fr.talraria.aceradios.coeur.emissions.PlagePub

/**
 * Une pub condensée : ses bornes, les instants d'entrée et de sortie, la présence d'un générique
 * et la plage pub associée.
 */
data class PubCondensee(
    val debutMs: Long,
    val finMs: Long,
    val entreeMs: Long,
    val sortieMs: Long,
    val generique: Boolean,
    /** Plage pub associée, ou null. */
    val plage: PlagePub?,
) {
    /** Libellé de la pub, construit par [LibellesCondensation.ligne]. */
    val libelle: String get() = LibellesCondensation.ligne(entreeMs, sortieMs, generique)
}
