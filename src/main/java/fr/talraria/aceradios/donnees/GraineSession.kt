package fr.talraria.aceradios.donnees

import java.util.UUID

/** Graine unique de la session, fixée une fois pour tout le processus. */
internal object GraineSession {
    /**
     * Fixed on first access. Mixing clock and random bits makes it differ between processes.
     */
    val graine: Long = System.nanoTime() xor UUID.randomUUID().leastSignificantBits
}
