package fr.talraria.aceradios.coeur

/**
 * Accès clé→valeur minimal à des préférences, détachable de SharedPreferences
 * pour rester testable sur la JVM.
 */
interface PreferencesSimples {
    /** Valeur texte. */
    fun texte(cle: String): String?

    /** Valeur entière. */
    fun entier(cle: String): Long

    /** Présence d'une clé. */
    fun contient(cle: String): Boolean

    /** Écrit les valeurs. */
    fun ecrire(valeurs: Map<String, Any?>)

    /** Efface tout. */
    fun effacer()
}
