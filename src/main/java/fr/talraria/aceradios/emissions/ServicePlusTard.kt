package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.CleEpisode
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.EpisodeReporte
import fr.talraria.aceradios.coeur.emissions.EtatReporte
import fr.talraria.aceradios.coeur.emissions.RefEpisode
import fr.talraria.aceradios.coeur.emissions.RetourReportes

import kotlinx.coroutines.flow.StateFlow

/**
 * Le moteur de réécoute de l'écran « Plus tard » : il décide quel épisode reporté
 * est repris et quel épisode suit quand l'épisode courant s'achève.
 */
class ServicePlusTard(
    private val service: ServiceEmissions,
    private val depot: DepotReportes
) {
    /** Les reportés tels que le dépôt les tient. */
    val reportes: StateFlow<List<EpisodeReporte>> get() = depot.liste

    /**
     * Ce qu'il faut lancer quand l'épisode **courant** s'achève : la file, le groupe,
     * l'ordre de l'émission, ses nouveautés, puis à défaut un reporté.
     */
    suspend fun suivant(courant: RefEpisode): EpisodeAJouer? =
        suite(courant, relire = true)

    /** Reporte l'épisode courant (clic « ▶ Plus Tard »). */
    fun reporter(courant: EpisodeReporte) = depot.reporter(courant)

    /**
     * Vrai si quelque chose suivrait l'épisode courant. Contrairement à `suivant`, le
     * repli sur les reportés n'en retire aucun.
     */
    suspend fun possible(courant: RefEpisode): Boolean = suite(courant, relire = false) != null

    /**
     * Le reporté à reprendre, en dehors de `hors` ; les reportés que le choix écarte
     * sont retirés du dépôt.
     */
    fun aReprendre(hors: RefEpisode? = null): EpisodeAJouer? {
        // With hors null the exclusion predicate is always false, so every reporté stays a
        // candidate.
        val r = RetourReportes.choisir(depot.liste.value, { hors != null && it.estCe(hors) }, ::etat)
        // Discarded entries are removed even when no entry is chosen.
        r.aRetirer.forEach { depot.retirer(it.emission, it.episode, it.cle) }
        // aJouer may still return null if the show or episode vanished since the choice.
        return r.entree?.let { aJouer(it) }
    }

    /** La position à laquelle l'épisode a été reporté — `null` s'il n'en a aucune. */
    fun positionReportee(emission: String, episode: Episode): Long? =
        depot.liste.value.firstOrNull {
            it.emission == emission && it.estCet(episode.id, CleEpisode.url(episode))
        }
            ?.positionMs
            ?.takeIf { it > 0 }

    /** L'utilisateur a appuyé play sur un reporté : il quitte le dépôt. */
    fun commence(emission: String, episode: String, cle: String?) = depot.retirer(emission, episode, cle)

    // ─── Le moteur : file/groupe/ordre/nouveauté, puis les reportés ───

    private suspend fun suite(courant: RefEpisode, relire: Boolean): EpisodeAJouer? {
        // Les reportés et l'épisode courant sont écartés des candidats.
        val refs = depot.liste.value.map { it.ref() } + courant.copy(passee = true)

        // The first non-null source wins: queue, then group, then show order, then novelty; refs
        // keeps reportés and the current episode out of every candidate list.
        val jouer = service.suivanteDeLaFile(courant.episode, courant.cle, refs)
            ?: service.suiteDuGroupe(courant.emission, courant.episode, refs)
            ?: service.suiteDansLEmission(courant.emission, refs, relire)
            ?: service.nouveaute(courant.emission, false, service.ordreApres(courant.emission), refs)

        // relire doubles as the write flag, so suivant drops the reportés the choice discards
        // while possible only reads the store.
        return jouer ?: aReprendreSansRetirer(courant, relire)
    }

    /** Repli de `suite` : le reporté choisi, sans rien effacer quand `ecrire` est faux. */
    private fun aReprendreSansRetirer(courant: RefEpisode, ecrire: Boolean): EpisodeAJouer? =
        if (ecrire) aReprendre(hors = courant)
        else RetourReportes.choisir(depot.liste.value, { it.estCe(courant) }, ::etat).entree?.let(::aJouer)

    // ─── Résolution d'un reporté en épisode jouable ───

    private fun EpisodeReporte.estCe(c: RefEpisode) =
        emission == c.emission && estCet(c.episode, c.cle.takeIf { it.isNotEmpty() })

    /** L'état d'un reporté : disparu, déjà écouté ou encore valide. */
    private fun etat(reporte: EpisodeReporte): EtatReporte {
        service.trouver(reporte.emission) ?: return EtatReporte.DISPARU
        val episode = episodeDe(reporte) ?: return EtatReporte.DISPARU
        // A show not followed yields null here, so its reportés are never ECOUTE.
        return if (service.suivis.suivi(reporte.emission)?.estEcoute(episode) == true)
            EtatReporte.ECOUTE else EtatReporte.VALIDE
    }

    /**
     * L'épisode d'un reporté : par id, puis par clé d'archive, puis le secours local du
     * reporté quand il a une URL et que l'émission n'est pas suivie.
     */
    private fun episodeDe(reporte: EpisodeReporte): Episode? {
        val flux = service.copie(reporte.emission)
        // Episodes the user set aside still count, so a reporté pointing at one keeps resolving.
        val visibles = flux.gardes + flux.ecartesListe.map { it.episode }
        return visibles.firstOrNull { it.id == reporte.episode }
            ?: visibles.firstOrNull { reporte.cle.isNotEmpty() && CleEpisode.url(it) == reporte.cle }
            ?: reporte.episodeSecours().takeIf {
                // The local fallback applies only to shows not followed, where no feed copy can
                // supply the episode.
                it.url.isNotBlank() && service.suivis.suivi(reporte.emission) == null
            }
    }

    /** L'hydratation d'un reporté : émission, épisode réel et position de reprise. */
    private fun aJouer(reporte: EpisodeReporte): EpisodeAJouer? {
        val emission = service.trouver(reporte.emission) ?: return null
        val episode = episodeDe(reporte) ?: return null
        val suivi = service.suivis.suivi(reporte.emission)
        // Une position reportée d'au moins 5 s l'emporte sur la reprise du suivi.
        if (reporte.positionMs >= 5_000) return EpisodeAJouer(emission, episode, reporte.positionMs)
        // Below 5 s (say 4 000 ms) the follow's resume position is used; if it gives none,
        // playback starts at 0.
        if (suivi != null) service.aJouer(emission, suivi, episode)?.let { return it }
        return EpisodeAJouer(emission, episode, positionMs = 0)
    }
}
