package fr.talraria.aceradios.coeur

/**
 * Backoff croissant de reconnexion du flux SSE. Pur : les delais
 * sont renvoyes, c'est l'appelant qui dort.
 */
class ReconnexionSse(
    private val attentes: List<Long> = ATTENTES,
    private val echecsAvantRepli: Int = ECHECS_AVANT_REPLI,
) {
    /**
     * Only reussite() resets this, so the fallback holds until a connection succeeds.
     */
    var echecsDeSuite: Int = 0
        private set

    /** Vrai une fois le seuil atteint : l'appelant repasse en polling. */
    val repli: Boolean get() = echecsDeSuite >= echecsAvantRepli

    /** Une connexion a abouti : l'echelle repart de zero. */
    fun reussite() { echecsDeSuite = 0 }

    /** Un echec : renvoie le delai a attendre avant la tentative suivante. */
    fun echec(): Long {
        // The counter rises before indexing, so failures 1 to 5 wait 5, 15, 60, 300 and 300: past
        // the end of the list, the last delay repeats.
        echecsDeSuite++
        return attentes[minOf(echecsDeSuite, attentes.size) - 1]
    }

    companion object {
        const val ECHECS_AVANT_REPLI = 3
        val ATTENTES = listOf(5L, 15L, 60L, 300L)
    }
}
