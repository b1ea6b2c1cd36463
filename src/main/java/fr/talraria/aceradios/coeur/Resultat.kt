package fr.talraria.aceradios.coeur

/** Le résultat d'un lancement. */
enum class Resultat {
    /** Fait, rien à signaler. */
    OK,
    /** Fait, avec un ou des problèmes. */
    PROBLEME,
    /** Rien n'a été fait. */
    NON_FAIT,
}
