package fr.talraria.aceradios.coeur

/**
 * Signal de publicité dans le flux.
 *
 * - [Debut] : une publicité commence ; la durée suit si elle est connue.
 * - [Fin] : la publicité est terminée.
 */
sealed interface SignalPub {
    /**
     * A null dureeMs means the length is unknown, not zero.
     */
    data class Debut(val dureeMs: Long?) : SignalPub
    data object Fin : SignalPub
}
