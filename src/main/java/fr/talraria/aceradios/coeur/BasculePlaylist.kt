package fr.talraria.aceradios.coeur

/**
 * Décisions de bascule automatique vers la playlist à chaque décrochage.
 * Une fois l'impossibilité posée, plus aucun décrochage ne fait basculer
 * jusqu'à la prochaine écoute.
 */
class BasculePlaylist(private val suivi: SuiviDecrochages = SuiviDecrochages()) {
    /**
     * This is set only by marquerImpossible and cleared only by nouvelleEcoute.
     */
    var impossible = false
        private set

    /** Le service bascule-t-il maintenant vers la playlist ? */
    fun surDecrochage(maintenant: Double): Boolean =
        suivi.noter(maintenant) && !impossible

    fun marquerImpossible() {
        impossible = true
    }

    fun nouvelleEcoute() {
        // Both are reset so that a new listen counts drops from zero and may switch again.
        suivi.remettreAZero()
        impossible = false
    }
}
