/*
 * Three plain constants, MEME, AUTRE and ATTENTE, with no fields or methods.
 */
package fr.talraria.aceradios.coeur.emissions

enum class VerdictCopie {
    MEME,

    AUTRE,

    ATTENTE,
}
