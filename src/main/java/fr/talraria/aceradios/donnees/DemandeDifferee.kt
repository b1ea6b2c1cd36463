package fr.talraria.aceradios.donnees

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Demande debouncée : la plus récente gagne, attendue [delaiMs] avant d'agir. */
class DemandeDifferee<T>(
    private val scope: CoroutineScope,
    private val delaiMs: Long = DELAI_FRAPPE_MS,
    private val action: suspend (T) -> Unit,
) {
    private var derniere: T? = null
    private var tache: Job? = null

    /** Soumet [v] ; ne déclenche l'[action] qu'après [delaiMs] sans nouvelle soumission. */
    fun soumettre(v: T) {
        // A value equal to the last one submitted is ignored, even if its action has already run.
        if (v == derniere) return
        derniere = v
        // Cancelling the pending job means only the latest value can act.
        tache?.cancel()
        tache =
            scope.launch {
                delay(delaiMs)
                action(v)
            }
    }

    /** Même chose que [soumettre]. */
    fun offrir(v: T) = soumettre(v)

    /** Annule toute demande en attente (sans la remplacer). */
    fun annuler() {
        tache?.cancel()
        // Clearing `derniere` lets the same value be submitted again.
        derniere = null
    }

    companion object {
        const val DELAI_FRAPPE_MS = 300L
    }
}
