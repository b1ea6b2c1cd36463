/*
 * Lists the first-run steps in the order used to move forward and back through them, each with its
 * question number.
 */
package fr.talraria.aceradios.coeur

/**
 * Les étapes du parcours de démarrage, dans l'ordre : une question chacune ([question], de 1 à
 * [TOTAL]), puis la page de fin (sans numéro).
 */
enum class EtapeDemarrage(val question: Int) {
    RADIOS(1),
    EMISSIONS(2),
    PUBS(3),
    MYMUSIC(4),
    ENROLEMENT(5),
    /**
     * FIN has question 0. Navigation follows declaration order, so reordering the entries changes
     * the flow, and TOTAL has to match the numbered steps.
     */
    FIN(0);

    /** L'étape d'après, null après la fin. */
    fun suivante(): EtapeDemarrage? = entries.getOrNull(ordinal + 1)

    /** L'étape d'avant, null avant les radios. */
    fun precedente(): EtapeDemarrage? = entries.getOrNull(ordinal - 1)

    companion object {
        /** Nombre de questions. */
        const val TOTAL = 5

        /** L'étape de ce nom ; un nom inconnu ramène aux radios. */
        fun de(nom: String?): EtapeDemarrage = entries.firstOrNull { it.name == nom } ?: RADIOS
    }
}
