/*
 * Outcome of a report: accepted with an optional number, or refused with an optional reason.
 */
package fr.talraria.aceradios.coeur.emissions

sealed interface ReponseSignalement {
    data class Accepte(val reluDansS: Long?) : ReponseSignalement
    data class Refuse(val raison: String?) : ReponseSignalement
}
