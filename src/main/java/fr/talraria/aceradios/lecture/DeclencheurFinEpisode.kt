package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.emissions.FinEpisode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Surveille périodiquement la position de lecture et exécute l'action dès que la fenêtre de fin
 * de l'épisode est atteinte.
 *
 * La logique de *décision* (à quelle position l'avancée est due) reste pure ([FinEpisode]) ;
 * cette classe ne fait que l'orchestrer dans le temps.
 *
 * Les (ré)armements successifs ([armer]) remplacent le travail précédent et chaque armement ne
 * déclenche l'action qu'une fois.
 */
class DeclencheurFinEpisode(
    private val scope: CoroutineScope,
    /** Position et durée de l'épisode en cours, ou `null` si aucun n'est chargé dans le player. */
    private val position: () -> Pair<Long, Long>?,
    /** Exécute l'action de fin d'épisode. */
    private val executer: suspend () -> Unit,
    /** Temporisation entre deux interrogations. Par défaut le délai réel ; injectable en test. */
    private val attendre: suspend (Long) -> Unit = { delay(it) }
) {
    private var tache: Job? = null

    /** (Ré)arme la surveillance. Annule la précédente : un seul déclenchement par armement. */
    fun armer() {
        // Cancelling first keeps a single watcher alive, so two loops cannot both fire.
        tache?.cancel()
        tache = scope.launch {
            var dejaExecute = false
            while (!dejaExecute) {
                // With no episode loaded the job ends without running the action; only a new
                // armer() call resumes watching.
                val (positionMs, dureeMs) = position() ?: return@launch
                // Inside the loop dejaExecute is always false; after one execution the loop exits,
                // so each arming fires at most once.
                if (FinEpisode.declencher(positionMs, dureeMs, dejaExecute)) {
                    executer()
                    dejaExecute = true
                } else {
                    // Polling means the action may start up to PAS_MS after the end window opens.
                    attendre(PAS_MS)
                }
            }
        }
    }

    /** Interrompt la surveillance en cours. */
    fun arreter() {
        tache?.cancel()
        tache = null
    }

    companion object {
        const val PAS_MS = 5_000L
    }
}
