/*
 * Lists what a problem report can target, each with the lowercase code that identifies it.
 */
package fr.talraria.aceradios.coeur.emissions

/** Ce que vise un problème signalé, identifié par son [code]. */
enum class CibleProbleme(val code: String) {
    EPISODE("episode"),
    EMISSION("emission"),
    POCHETTE("pochette"),
}
