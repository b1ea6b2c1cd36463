/*
 * Holds a chapter's start and title, with a secondary constructor that widens an Int start to
 * Long.
 */
package fr.talraria.aceradios.coeur.emissions

/** Un chapitre d'un épisode : son début en millisecondes et son titre. */
data class Chapitre(val debutMs: Long, val titre: String) {
    constructor(debutMs: Int, titre: String) : this(debutMs.toLong(), titre)
}
