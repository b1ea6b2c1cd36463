package fr.talraria.aceradios.lecture

import androidx.media3.common.MediaItem

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.RelaisEmission
import fr.talraria.aceradios.emissions.EpisodeAJouer

import java.io.IOException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Relais de fin d'épisode vers la radio. Quand aucun nouvel épisode
 * n'attend, on enchaîne une station ; un sondage (15 min) guette
 * l'épisode neuf, puis on bascule à la fin du titre en cours (3 min au
 * plus) : la radio se replie avec un fondu et l'épisode repart.
 */
class RelaisLecture(private val svc: LectureService) {

    private var origine: String? = null
    private var stationId: String? = null
    private var guet: Job? = null

    val actif: Boolean get() = origine != null

    /** Lance le relais de fond ; renvoie l'item de la station, ou null
     *  quand rien n'est jouable. */
    suspend fun demarrer(e: Emission): MediaItem? {
        val app = svc.getRadios()
        app.catalogue.chargerCache()
        val catalogue = app.catalogue.catalogue
        val station = RelaisEmission.station(
            e.station, app.reglages.derniere.value?.id,
            app.reglages.favoris.value.toList(),
        ) { catalogue?.station(it)?.disponible == true } ?: return null
        val item = try {
            svc.resoudre(MediaItem.Builder().setMediaId(station).build())
        } catch (_: IOException) {
            return null
        }
        // Stops the previous relay only once the station has resolved, so a failed start leaves
        // any running relay untouched.
        arreter()
        origine = e.id
        stationId = station
        val nom = catalogue?.station(station)?.nom ?: station
        EtatLecture.relais.value = RelaisEmission.message(nom)
        JournalPrechargement.noter("émission ${e.id} : plus d'épisode, relais par $station")
        guet = svc.scope.launch { guetter() }
        return item
    }

    /** Toute transition vers un autre média met fin au relais. */
    fun surTransition(mediaId: String?) {
        // A transition to the relay station itself keeps the relay going; any other media ends it.
        if (!actif || mediaId == stationId) return
        JournalPrechargement.noter("émission : relais terminé (lecture changée)")
        arreter()
    }

    fun arreter() {
        guet?.cancel()
        liberer()
    }

    private fun liberer() {
        guet = null
        origine = null
        stationId = null
        EtatLecture.relais.value = null
    }

    /** Attend l'épisode neuf, puis la fin du titre, puis bascule. */
    private suspend fun guetter() {
        val emissions = svc.getRadios().emissions
        // Tant qu'aucun nouvel épisode n'est trouvé (ou que la recherche
        // échoue), on réessaie toutes les 15 min
        var attendu: EpisodeAJouer? = null
        while (attendu == null) {
            // While paused, neither polling nor switching happens.
            attendreLecture()
            // A failed lookup counts as no episode and is retried after the wait.
            attendu = runCatching { emissions.nouveaute(origine ?: return, true) }.getOrNull()
            if (attendu == null) delay(15 * 60_000L)
        }
        JournalPrechargement.noter(
            "émission ${attendu.emission.id} : nouvel épisode, bascule à la fin du titre (3 min au plus)",
        )
        // The elapsed time passed to the switch decision counts from the episode's detection.
        val debut = System.currentTimeMillis()
        val bases = EtatLecture.titre.value?.recuLe
        val episode = attendu
        // Vérifie chaque seconde si le titre a changé ou si le délai
        // est écoulé avant de basculer
        while (true) {
            attendreLecture()
            // A new title is detected through its reception time changing, not its text.
            val nouveauTitre = EtatLecture.titre.value?.recuLe != bases
            if (RelaisEmission.basculer(true, System.currentTimeMillis() - debut, nouveauTitre)) break
            delay(1000)
        }
        basculer(episode)
    }

    /** Attend que la lecture soit active (contrôle toutes les 5 s). */
    private suspend fun attendreLecture() {
        while (!svc.player.playWhenReady) delay(5000)
    }

    private suspend fun basculer(a: EpisodeAJouer) {
        val player = svc.player
        val volume = player.volume
        for (pas in 1..10) {
            // Steps 1 to 10 lower the volume to 90 %, 80 % … 0 % of the starting level, one step
            // every 150 ms, about 1.5 s in all.
            player.volume = volume * (1f - pas / 10f)
            delay(150)
        }
        // Clears the state before loading the episode, so the transition to it finds the relay
        // inactive and does not cancel this running coroutine.
        liberer()
        JournalPrechargement.noter("émission ${a.emission.id} : reprise de « ${a.episode.titre} »")
        svc.episodes.fonduEntrant = true
        player.setMediaItem(svc.episodes.item(a))
        player.prepare()
        player.play()
    }

    companion object {
        // Fondu sortant à 10 paliers sur 1,5 s (puis reprise fondue)
        private const val DUREE_FONDU_MS = 1500L
        private const val PAS_FONDU = 10
    }
}
