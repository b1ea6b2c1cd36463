package fr.talraria.aceradios.lecture

import android.util.Log

import androidx.media3.common.MediaItem

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.BlancsFin
import fr.talraria.aceradios.coeur.emissions.BorneFinFichier
import fr.talraria.aceradios.coeur.emissions.ReglageBlancs
import fr.talraria.aceradios.emissions.EpisodeAJouer

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Saute les blancs en fin d'épisode : la fin mesurée dans le cache sert de borne, et la suite est
 * lancée dès que la lecture l'atteint.
 */
internal class BlancsFinLecture(private val svc: LectureService) {

    private var tache: Job? = null

    /** Couper à la lecture est voulu et l'émission n'est pas exemptée. */
    fun actif(emission: String): Boolean {
        val blancsFin = svc.getRadios().emissions.reglages.blancsFin.value
        return ReglageBlancs.actif(blancsFin, svc.getRadios().suivisEmissions.suivi(emission)?.sansBlancs)
    }

    /** Mesure la fin d'un épisode mis en cache. */
    suspend fun preparer(aJouer: EpisodeAJouer) {
        if (!actif(aJouer.emission.id)) return
        runCatching { svc.getRadios().emissions.cache?.mesurerFin(aJouer.episode) }
        // Un échec est ignoré : l'épisode sera simplement joué sans coupure.
    }

    /** La borne de fin du fichier local joué, si sa fin a été mesurée. */
    private fun borne(item: MediaItem?): BorneFinFichier? {
        val extras = item?.mediaMetadata?.extras ?: return null
        val emission = extras.getString("emission") ?: return null
        // Only a local file has a measured end that matches what is played. A streamed episode
        // gets no cut.
        if (item.localConfiguration?.uri?.scheme != "file") return null
        if (!actif(emission)) return null
        val cache = svc.getRadios().emissions.cache ?: return null
        val episode = extras.getString("episode") ?: return null
        // A bound without finMs is treated like no bound.
        return cache.borneFin(episode)?.takeIf { it.finMs != null }
    }

    /**
     * Arme la coupure pour l'élément en cours : une tâche suit la position tant que le même épisode
     * joue, et lance la suite quand la borne de fin est atteinte.
     */
    fun guetter() {
        // Any earlier watcher is cancelled first, so at most one task follows the position.
        tache?.cancel()
        val item = svc.player.currentMediaItem
        val borne = borne(item) ?: return
        val finMs = borne.finMs ?: return
        // The episode id is captured here so the loop can tell when another item has replaced it.
        val episode = item?.mediaMetadata?.extras?.getString("episode") ?: return
        tache = svc.scope.launch {
            while (true) {
                val player = svc.player
                val courant = player.currentMediaItem?.mediaMetadata?.extras?.getString("episode")
                // The task ends when the episode changes or playback pauses. guetter must be
                // called again to rearm it.
                if (courant != episode || !player.isPlaying) return@launch
                val positionMs = player.currentPosition
                // Return right after terminer so surFin runs once for each arming.
                if (BlancsFin.arrive(positionMs, finMs)) { terminer(borne); return@launch }
                // L'attente tient compte de la vitesse de lecture.
                val vitesse = player.playbackParameters.speed
                delay(BlancsFin.attenteMs(positionMs, finMs, vitesse))
            }
        }
    }

    /** La borne est atteinte : on note la coupure et on lance la suite. */
    private fun terminer(mesure: BorneFinFichier) {
        val message = "blancs : suite lancée ${mesure.coupeMs} ms avant la fin du fichier"
        JournalPrechargement.noter(message)
        Log.i("BlancsFin", message)
        svc.episodes.surFin()
    }

    /** Arrête la surveillance en cours. */
    fun arreter() {
        tache?.cancel()
        tache = null
    }
}
