package fr.talraria.aceradios.emissions

/** Persistance clé-valeur de texte. */
interface MagasinCles {
    /**
     * Null means no text is stored under this key.
     */
    fun lire(cle: String): String?
    fun ecrire(cle: String, valeur: String?)
}
