/*
 * Exactly two answers exist, so an exhaustive when over them needs no else branch.
 */
package fr.talraria.aceradios.coeur

enum class ReponseCompte { OUI, PLUS_TARD }
