package fr.talraria.aceradios.reseau

/**
 * Le résultat d'un appel au site, sans exception à propager.
 *
 * Codes d'[Echec] : 0 = injoignable · 404 = service absent du site ·
 * 429 = limite de débit · 503 = service indisponible.
 */
sealed interface Resultat<out T> {
    data class Ok<T>(val valeur: T) : Resultat<T>
    /**
     * Nothing, with out variance, lets Echec stand for any Resultat<T>.
     */
    data class Echec(val code: Int, val message: String) : Resultat<Nothing>
}
