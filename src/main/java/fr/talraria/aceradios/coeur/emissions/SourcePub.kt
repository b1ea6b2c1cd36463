package fr.talraria.aceradios.coeur.emissions

/**
 * Origine d'un épisode injecté pendant une émission, identifiée par son [code].
 */
enum class SourcePub(val code: String) {
    CHAPITRE_FLUX("chapitre-flux"),
    CHAPITRE_FICHIER("chapitre-fichier"),
    NOTES("notes"),
    SERVEUR("serveur"),
    INSERTION_EDITEUR("insertion_editeur"),
    UTILISATEUR("utilisateur"),
    TRAMES("trames"),
    DECLARATION("declaration");

    /**
     * Matching is exact and case-sensitive; a null code matches no entry, so it also yields NOTES.
     */
    companion object {
        /** Un code inconnu retombe sur [NOTES]. */
        fun de(code: String?): SourcePub = entries.firstOrNull { it.code == code } ?: NOTES
    }
}
