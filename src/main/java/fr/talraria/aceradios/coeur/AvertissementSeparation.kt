package fr.talraria.aceradios.coeur

/**
 * Avertissement à montrer une seule fois. Il n'est montré qu'après une mise à
 * jour ([miseAJour]) d'une installation qui a déjà des données ([aDesDonnees]) ;
 * sinon il est d'emblée tenu pour compris.
 */
class AvertissementSeparation(
    private val memoire: MemoireAvertissement,
    miseAJour: Boolean,
    aDesDonnees: Boolean = true,
) {
    init {
        // Anything other than an update with data counts as understood at once, so aMontrer starts
        // false.
        if (!(miseAJour && aDesDonnees) && !memoire.compris) memoire.compris = true
    }

    val aMontrer: Boolean
        get() = !memoire.compris

    fun compris() {
        memoire.compris = true
    }
}
