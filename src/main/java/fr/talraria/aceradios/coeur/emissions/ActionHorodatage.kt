/*
 * Lists three actions; ordinals follow declaration order, AUCUNE being zero.
 */
package fr.talraria.aceradios.coeur.emissions

enum class ActionHorodatage {
    AUCUNE,

    ALLER,

    PROPOSER,
}
