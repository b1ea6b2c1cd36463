package fr.talraria.aceradios.lecture

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fondu d'entrée armé à l'avance (le réveil) : le prochain lecteur passé à [appliquer] monte
 * de 0 au volume voulu sur la durée armée. Sans fondu armé, le volume est posé d'un coup.
 */
class FonduEntree(private val scope: CoroutineScope) {
    @Volatile private var dureeMs = 0L
    private var fondu: Job? = null

    /** Le prochain départ montera en [dureeMs]. */
    fun armer(dureeMs: Long) {
        this.dureeMs = dureeMs
    }

    /** Pose le volume [cible] sur [p], en fondu si un fondu est armé (il est alors consommé). */
    fun appliquer(p: ExoPlayer, cible: Float) {
        val duree = dureeMs
        dureeMs = 0L
        fondu?.cancel()
        if (duree <= 0L) {
            p.volume = cible
            return
        }
        p.volume = 0f
        fondu = scope.launch {
            val pas = (duree / PAS_MS).coerceAtLeast(1L)
            for (i in 1..pas) {
                delay(PAS_MS)
                p.volume = cible * i / pas
            }
        }
    }

    private companion object {
        const val PAS_MS = 250L
    }
}
