package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.emissions.synchro.ReglesPodcasts

/**
 * Propagation du « marqué écouté » et de la position sur les **copies** d'un épisode
 * présentes dans d'autres **émissions** abonnées.
 */
object MarquageCopies {

    /**
     * Une émission, son suivi et ses épisodes **gardés**.
     * Le suivi sert de point de départ aux modifications propagées.
     */
    data class Source(val emission: Emission, val suivi: SuiviEmission, val gardes: List<Episode>)

    /** Toutes les émissions **autres** couplées à [episode], avec paires non refusées. */
    fun copiesDe(
        emissionId: String,
        episode: Episode,
        sources: List<Source>,
        refus: Set<String> = emptySet(),
    ): List<Pair<Source, Episode>> = sources
        .filter { it.emission.id != emissionId }
        .flatMap { src ->
            src.gardes
                .filter { CopiesEpisodes.sontCopies(episode, it) &&
                    GrappesCopies.cleRefus(episode, it) !in refus }
                .map { src to it }
        }

    /** Suivis modifiés, avec les copies de [episode] marquées **écoutées**. Refus respectés. */
    fun termine(
        emissionId: String,
        episode: Episode,
        sources: List<Source>,
        refus: Set<String> = emptySet(),
    ): List<SuiviEmission> = appliquer(copiesDe(emissionId, episode, sources, refus)) { suivi, copie ->
        suivi.termine(copie.id, CleEpisode.url(copie))
    }

    /**
     * Suivis modifiés, avec la position de [episode] reportée sur ses copies non écoutées,
     * limité aux émissions de [perimetre].
     */
    fun position(
        emissionId: String, episode: Episode, positionMs: Long, dureeMs: Long?,
        sources: List<Source>, perimetre: Set<String>,
        refus: Set<String> = emptySet(),
    ): List<SuiviEmission> {
        // Filtering to the perimeter first means sources outside it are never scanned, so their
        // suivis are never returned.
        val dans = sources.filter { it.emission.id in perimetre }
        // Only suivis that actually change come back; if every copy is already listened to, the
        // result is empty.
        return appliquer(copiesDe(emissionId, episode, dans, refus)) { suivi, copie ->
            if (suivi.estEcoute(copie)) suivi else {
                // The copy's own duration in ms, e.g. dureeS 1800 gives 1_800_000; null or
                // non-positive becomes null, not zero.
                val duree = copie.dureeS?.takeIf { it > 0 }?.let { it * 1000L }
                // Only the recalibrated position is used; the second value of the pair is dropped.
                val (p, _) = ReglesPodcasts.recaler(positionMs, dureeMs, duree)
                suivi.enPosition(copie.id, p, CleEpisode.url(copie), duree)
            }
        }
    }

    /** Applique [f] à chaque suivi, groupé par émission, et ne garde que les suivis **changés**. */
    private fun appliquer(
        copies: List<Pair<Source, Episode>>,
        f: (SuiviEmission, Episode) -> SuiviEmission,
    ): List<SuiviEmission> = copies
        .groupBy { it.first.emission.id }
        .map { (_, lignes) -> lignes.fold(lignes.first().first.suivi) { s, (_, c) -> f(s, c) } to lignes.first().first.suivi }
        .filter { (apres, avant) -> apres != avant }
        .map { it.first }

    /**
     * Les [membres] d'un groupe après l'écoute complète de [fini] : son propre suivi
     * marque l'épisode terminé, et les copies chez les autres membres le sont aussi
     * (refus respectés).
     */
    fun termineDansGroupe(
        membres: List<MembreGroupe>, fini: Exemplaire, refus: Set<String>,
    ): List<MembreGroupe> {
        val sources = membres.map { Source(it.emission, it.suivi, it.gardes) }
        // associateBy keeps the last entry per id, so the finished episode's own suivi, appended
        // last, overrides any earlier one with the same id.
        val parId = (termine(fini.membre.emission.id, fini.episode, sources, refus) +
            fini.membre.suivi.termine(fini.episode.id, CleEpisode.url(fini.episode)))
            .associateBy { it.id }
        // Members with no changed suivi are returned as is, in their original order.
        return membres.map { m -> parId[m.suivi.id]?.let { m.copy(suivi = it) } ?: m }
    }
}
