package fr.talraria.aceradios.ui

/** État d'un chargement : en cours, prêt avec sa valeur, ou en échec avec un message. */
sealed interface Charge<out T> {
    /**
     * Typed Nothing so that, with out T, it fits any Charge<T>.
     */
    data object EnCours : Charge<Nothing>
    data class Pret<T>(val valeur: T) : Charge<T>
    data class Echec(val message: String) : Charge<Nothing>
}
