/*
 * Declares three constants, SERVIR, REVALIDER and TELECHARGER, with no fields or behaviour.
 */
package fr.talraria.aceradios.coeur

enum class ActionCache { SERVIR, REVALIDER, TELECHARGER }
