package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.radios
import fr.talraria.aceradios.coeur.emissions.PlagePub
import fr.talraria.aceradios.coeur.emissions.SourcePub
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Plages pub **exactes** d'une émission, tirées des trames du fichier de l'épisode comparées aux
 * copies de l'épisode.
 *
 * On n'accroche que l'épisode EN COURS, et seulement si son fichier est déjà sur l'appareil : tant
 * qu'il n'y est pas, aucune exacte n'est préparée.
 */
internal class PubsTrames(private val svc: LectureService, private val pubs: PubsEpisode) {

    private var tache: Job? = null

    /** Prépare les exactes de [episode], si son fichier est présent dans le cache des épisodes. */
    fun demarrer(episode: String?) {
        // Stopping first cancels any preparation still running for the previous episode and resets
        // the count to zero, so an old result never shows up for the new episode.
        arreter()
        if (episode == null) return
        val plages = svc.radios.emissions.plagesFichier ?: return
        // Fichier non téléchargé : pas d'exactes.
        svc.radios.emissions.cache?.fichierSon(episode) ?: return
        tache = svc.scope.launch {
            // Plages déjà gardées pour cet épisode ; absentes → préparation.
            val exactes = plages.gardees(episode) ?: plages.preparer(episode) ?: return@launch
            // An empty result leaves the current episode ranges untouched, and the count stays at
            // zero from arreter.
            if (exactes.isEmpty()) return@launch
            // These replace the episode's ranges instead of being added to them.
            pubs.remplacerParExactes(exactes.map { PlagePub(it.debutMs, it.finMs, SourcePub.TRAMES) })
            EtatLecture.pubsFichier.value = exactes.size
            JournalPrechargement.noter("émission : ${exactes.size} pub(s) exacte(s) pour ce fichier " +
                "(trames comparées aux copies de l'épisode)")
        }
    }

    /** Annule la préparation en cours et remet à zéro le compte des exactes. */
    fun arreter() {
        tache?.cancel()
        tache = null
        EtatLecture.pubsFichier.value = 0
    }
}
