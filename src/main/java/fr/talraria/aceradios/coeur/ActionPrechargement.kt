/*
 * Declares four constants, PREPARER, GARDER, LIBERER and ATTENDRE, with no fields or behaviour.
 */
package fr.talraria.aceradios.coeur

enum class ActionPrechargement { PREPARER, GARDER, LIBERER, ATTENDRE }
