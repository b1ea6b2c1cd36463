/*
 * A target is either a famille and code pair or SansTitre, which carries no data.
 */
package fr.talraria.aceradios.coeur.extraits

sealed interface CibleExtrait {
    data class Code(val famille: String, val code: String) : CibleExtrait
    data object SansTitre : CibleExtrait
}
