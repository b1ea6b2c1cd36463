package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.coeur.EtatMinuterie
import fr.talraria.aceradios.coeur.Minuterie
import fr.talraria.aceradios.coeur.Titre

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * La minuterie de lecture : un ticker observe l'échéance, baisse le volume en
 * douceur les 30 dernières secondes, puis coupe la diffusion.
 */
class MinuterieLecture(
    private val scope: CoroutineScope,
    private val volume: (Float) -> Unit,
    private val arreterLecture: () -> Unit,
    private val majBoutons: () -> Unit,
    private val noterDuree: (Int) -> Unit,
    /**
     * Temps restant de l'épisode en cours.
     * N'est lu qu'avec une minuterie de fin d'épisode.
     */
    private val restantEpisodeMs: () -> Long? = { null },
    private val horloge: () -> Long = { System.currentTimeMillis() },
    private val attendre: suspend (Long) -> Unit = { delay(it) },
) {
    /**
     * True pendant l'arrêt déclenché par la minuterie elle-même ; remis à false
     * dès que l'arrêt est fait.
     */
    var pauseParMinuterie = false
        private set
    private var tache: Job? = null
    // Fin de morceau (radio) : le titre en cours au départ fait office de référence.
    private var titreDepart: String? = null

    /**
     * Engage (minutes), prolonge (-2), arme en fin d'épisode (-3) ou en fin de
     * morceau (-1), ou coupe (0).
     */
    fun commande(c: Int) {
        val t = horloge()
        when (c) {
            0 -> annuler()
            -2 -> EtatLecture.minuterie.value?.let { regler(Minuterie.prolonger(it, t)) }
            -3 -> regler(Minuterie.finDeLEpisode())
            -1 -> {
                titreDepart = EtatLecture.titre.value?.titre?.cle
                regler(Minuterie.finDuMorceau())
            }
            else -> if (Minuterie.valide(c)) {
                noterDuree(c)
                regler(Minuterie.demarrer(c, t))
            }
        }
    }

    private fun regler(e: EtatMinuterie) {
        EtatLecture.minuterie.value = e
        // Le volume remonte tout de suite à chaque nouveau réglage.
        volume(1f)
        // Only one ticker may run, so the previous one is cancelled before a new one starts.
        tache?.cancel()
        tache = scope.launch {
            var dernierBouton = 0L
            while (true) {
                val e = EtatLecture.minuterie.value ?: break
                val t = horloge()
                if (Minuterie.echue(e, t)) { fin(); break }
                val r = Minuterie.restantMs(e, t)
                if (r != null && r < 30_000L) volume(Minuterie.volume(e, t))
                val reste = if (e.finEpisode) restantEpisodeMs() else null
                // When both ramps are under 30 s, this one is applied last and wins.
                if (reste != null && reste < 30_000L) volume(Minuterie.volumeFinEpisode(reste))
                // Le bouton n'est rafraîchi que toutes les 30 s, ou chaque seconde
                // pendant la dernière minute.
                if (t - dernierBouton >= if (r != null && r < 60_000L) 1_000 else 30_000) {
                    majBoutons()
                    dernierBouton = t
                }
                // Polling every 200 ms during the last 30 s keeps the volume ramp smooth.
                // Otherwise it polls once per second.
                attendre(if ((r != null && r < 30_000L) || (reste != null && reste < 30_000L)) 200 else 1_000)
            }
        }
        majBoutons()
    }

    fun annuler() {
        tache?.cancel(); tache = null
        // Volume is restored only if a timer was active.
        if (EtatLecture.minuterie.value != null) volume(1f)
        EtatLecture.minuterie.value = null
        titreDepart = null
        majBoutons()
    }

    /** L'échéance arrive : la diffusion s'arrête. */
    fun fin() {
        // The flag is true only while arreterLecture runs, so code it calls synchronously can tell
        // this stop came from the timer.
        pauseParMinuterie = true; arreterLecture(); pauseParMinuterie = false
        // Clearing the state also ends a ticker started elsewhere, because its loop breaks on
        // null.
        EtatLecture.minuterie.value = null
        titreDepart = null; tache = null
        majBoutons()
    }

    // --- Les déclencheurs par événement -----------------------------

    /** Nouveau titre radio reçu : vérifie la rupture de morceau. */
    fun surTitre(t: Titre) {
        if (EtatLecture.minuterie.value?.finMorceau != true) return
        val dep = titreDepart
        // If no title was known when arming, the first one received becomes the reference instead
        // of stopping playback.
        if (dep == null) titreDepart = t.cle
        else if (Minuterie.finDuMorceauRadio(dep, t)) fin()
    }

    /** Fin de l'épisode : vrai (et l'arrêt est fait) si on était en attente. */
    fun finDEpisode(): Boolean =
        if (EtatLecture.minuterie.value?.finEpisode == true) { fin(); true } else false

    /** Fin du morceau : arrête si la minuterie attendait la fin du morceau. */
    fun finDeMorceau() {
        if (EtatLecture.minuterie.value?.finMorceau == true) fin()
    }

    // Annule la tâche et efface la minuterie, sans arrêter la lecture.
    fun liberer() { tache?.cancel(); EtatLecture.minuterie.value = null }
}
