/*
 * A group's webradio pages are due again once 86,400 s have passed since the last attempt; with 0,
 * any time from 86,400 on is due.
 */
package fr.talraria.aceradios.coeur

/** Cadence de lecture des pages de webradios d'un groupe : une fois par jour au plus. */
object CadenceWebradiosGroupe {
    const val INTERVALLE_S = 86_400L

    /** Vrai si la dernière tentative (en s, 0 si aucune) date d'au moins [INTERVALLE_S]. */
    fun aLire(derniereTentative: Long, maintenant: Long): Boolean =
        maintenant - derniereTentative >= INTERVALLE_S
}
