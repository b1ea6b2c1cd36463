/*
 * Decides whether a setting is on, letting a per-emission choice override the shared one.
 */
package fr.talraria.aceradios.coeur.emissions

object ReglageBlancs {
    /**
     * A null emission falls back to commun, so actif(true, null) is true while actif(true, false)
     * is false.
     */
    fun actif(commun: Boolean, emission: Boolean?): Boolean = emission ?: commun
}
