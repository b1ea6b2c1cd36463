package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.getRadios
import fr.talraria.aceradios.coeur.emissions.AnnulationPassage
import fr.talraria.aceradios.coeur.emissions.EpisodeReporte
import fr.talraria.aceradios.coeur.emissions.InstantaneEcoute
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * "Écouter plus tard" côté lecture.
 *
 * L'état « peut-on reporter l'épisode courant ? » est recalculé de façon
 * débouncée — voir [demarrer].
 */
class PlusTardLecture(private val svc: LectureService) {

    /**
     * Recalcule l'état dès que les épisodes reportés, la taille de la file
     * d'écoute ou les écoutes des émissions suivies changent.
     */
    fun demarrer() {
        val radios = getRadios(svc)
        // Nombre de suivis et nombre cumulé de leurs écoutes ; drop(1) saute la
        // première valeur combinée.
        val suivis = radios.suivisEmissions.suivis
        // Pairs the count of suivis with their total écoutes, so a change to either is passed on.
        // Two suivis with 3 and 4 écoutes give (2, 7).
        val ecoutes = suivis.map { l -> l.size to l.sumOf { it.ecoutes.size } }
            .distinctUntilChanged()
        svc.scope.launch {
            combine(radios.reportes.liste, radios.fileEcoute.file.map { it.size }, ecoutes) { a, b, c ->
                Triple(a, b, c)
            }
                .drop(1)
                .debounce(300)
                .collect { maj() }
        }
    }

    /** Construit la référence du média en cours, ou null sans métadonnées « emission » et « episode ». */
    fun courant(): EpisodeReporte? {
        val p = svc.player
        val item = p.currentMediaItem ?: return null
        val ex = item.mediaMetadata.extras ?: return null
        val emission = ex.getString("emission") ?: return null
        val episode = ex.getString("episode") ?: return null

        val md = item.mediaMetadata
        // A non-positive player duration, as when it is unknown, falls back to the "duree_ms"
        // extra. That extra reads as 0 when absent, which then gives a null dureeS. For example,
        // 185000 ms gives dureeS 185.
        val duree = p.duration.takeIf { it > 0 } ?: ex.getLong("duree_ms")

        return EpisodeReporte(
            emission = emission,
            episode = episode,
            cle = ex.getString("cle_url") ?: "",
            titre = md.title?.toString() ?: "",
            nomEmission = md.artist?.toString() ?: "",
            image = md.artworkUri?.toString(),
            date = ex.getLong("date_s").takeIf { it > 0 },
            url = ex.getString("url_origine") ?: "",
            dureeS = duree.takeIf { it > 0 }?.let { it / 1000 },
            positionMs = p.currentPosition.coerceAtLeast(0L),
            // Horodatage en secondes.
            reporteLe = System.currentTimeMillis() / 1000,
        )
    }

    /**
     * Holds the pass that is running, so maj can cancel it.
     */
    private var calcul: Job? = null

    /** Retire l'annulation périmée et recalcule si l'épisode courant est reportable. */
    fun maj() {
        // Une annulation qui n'est plus restaurable est retirée.
        val pose = EtatLecture.annulation.value
        if (pose != null && !getRadios(svc).annulationEcoute.restaurable(pose)) {
            EtatLecture.annulation.value = null
        }

        // The player is read here, before the launch, on the caller's thread.
        val episode = courant()?.ref()

        // La passe précédente est remplacée par la nouvelle.
        calcul?.cancel()
        // Une erreur ou l'absence du service donne null, donc faux.
        calcul = svc.scope.launch {
            // A null episode skips the IO call. Otherwise the check runs on Dispatchers.IO, and
            // only an exact true counts.
            val reportable = episode != null && withContext(Dispatchers.IO) {
                runCatching { getRadios(svc).emissions.plusTard?.possible(episode) }.getOrNull()
            } == true
            // A pass cancelled by a later call ends at withContext, so only the newest pass writes
            // its result.
            EtatLecture.reportable.value = reportable
        }
    }

    /** Instantané courant de l'état d'écoute. */
    fun instantane(): InstantaneEcoute = getRadios(svc).annulationEcoute.instantane()

    /**
     * Propose l'annulation d'un passage : garde l'instantané [avant] et celui
     * pris maintenant.
     */
    fun proposer(
        message: String,
        avant: InstantaneEcoute,
        emission: String,
        episode: String,
        positionMs: Long,
    ) {
        // Replaces any annulation already set. The retrait snapshot is taken at this call.
        EtatLecture.annulation.value = AnnulationPassage(
            le = System.currentTimeMillis(),
            message = message,
            instantane = avant,
            emission = emission,
            episode = episode,
            positionMs = positionMs,
            apres = instantane(),
        )
    }

    /**
     * Annule le passage [p] tant que l'écoute n'a pas bougé depuis : l'état d'avant revient et
     * l'épisode quitté reprend à sa position.
     */
    fun annuler(p: AnnulationPassage) {
        val annulation = getRadios(svc).annulationEcoute
        if (EtatLecture.annulation.value == p) EtatLecture.annulation.value = null
        if (!annulation.restaurable(p)) return
        annulation.restaurer(p.instantane)
        svc.episodes.demander(p.emission, p.episode, depuisDebut = false, immediat = true)
    }
}
