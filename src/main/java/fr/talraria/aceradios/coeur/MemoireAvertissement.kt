package fr.talraria.aceradios.coeur

/**
 * Mémoire de l'avertissement de première lecture : retient s'il a déjà été compris.
 * L'appelant se charge de la persistance.
 */
interface MemoireAvertissement {
    /** Vrai si l'avertissement a déjà été compris. */
    var compris: Boolean
}
