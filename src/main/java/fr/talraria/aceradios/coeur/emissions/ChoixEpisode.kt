package fr.talraria.aceradios.coeur.emissions

import kotlin.collections.IndexedValue

/**
 * Choix de l'épisode à lire pour une émission suivie : pur et sans Android,
 * donc testable hors appareil.
 *
 *  . `DERNIER` — l'épisode commencé s'il y en a un, sinon le plus récent.
 *  . sinon : on reprend l'épisode en cours ; à défaut celui commencé ailleurs,
 *    puis la PLUS ANCIENNE coupure encore à écouter.
 */
object ChoixEpisode {

    /** L'épisode à lire devant l'utilisateur, ou `null` s'il n'y en a pas. */
    fun choisir(suivi: SuiviEmission, gardes: List<Episode>): Episode? {
        return when (suivi.mode) {
            ModeSuivi.DERNIER -> commence(suivi, gardes)
                ?: plusRecent(gardes)?.takeUnless { suivi.estDepasse(it) }

            else -> {
                val candidats = candidats(suivi, gardes)
                // Order matters: the in-progress episode wins, then one started elsewhere, then
                // the oldest remaining. The middle step scans every episode in list order, not
                // just candidates.
                candidats.firstOrNull { it.id == suivi.enCours && !suivi.estDepasse(it) }
                    ?: gardes.firstOrNull { suivi.commenceAilleurs(it) }
                    ?: candidats.firstOrNull { !suivi.estDepasse(it) }
            }
        }
    }

    /**
     * [fini] vient de se terminer : faut-il enchaîner sur autre chose ?
     *
     * Le choix se fait sur le suivi où [fini] est marqué terminé ; s'il retombe
     * malgré tout sur [fini], il n'y a rien à enchaîner.
     */
    fun suivant(suivi: SuiviEmission, gardes: List<Episode>, fini: String): Episode? {
        // Choosing on a copy where the finished episode is marked done keeps it from being picked
        // again.
        val episode = choisir(suivi.termine(fini), gardes)
        return episode?.takeUnless { it.id == fini }
    }

    /**
     * Celui qui peut encore être écouté : à propos de quoi notifier ?
     *
     * Jamais un épisode déjà dépassé. *choisir* reste, lui, sans ce filtre.
     */
    fun nonEcoute(suivi: SuiviEmission, gardes: List<Episode>): Episode? =
        choisir(suivi, gardes)?.takeUnless { suivi.estDepasse(it) }

    /**
     * En mode « dernier », marque dépassé tout ce qui précède la date du plus
     * récent épisode de [gardes]. Les autres modes sont rendus tels quels.
     */
    fun sansLesAnciens(suivi: SuiviEmission, gardes: List<Episode>): SuiviEmission {
        if (suivi.mode != ModeSuivi.DERNIER) return suivi
        // Returns the input unchanged when the list is empty or the newest episode has no date.
        val recent = plusRecent(gardes)?.date ?: return suivi
        return suivi.depasserAvant(recent)
    }

    /**
     * Les coupures à lire, de la plus ancienne à la plus récente.
     *
     * En mode « suite depuis maintenant », on ne garde que ce qui a été diffusé
     * après [SuiviEmission.depuis].
     */
    fun candidats(suivi: SuiviEmission, gardes: List<Episode>): List<Episode> {
        // Sorts oldest first, with undated episodes last. Equal or missing dates put the later
        // list position first: dates [5, null, 5] give order index 2, 0, 1.
        var liste = gardes
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<Episode>, Long?>(nullsLast()) { it.value.date }
                    // À date égale (ou absente), l'index tranche : le plus grand d'abord.
                    .thenByDescending { it.index },
            )
            .map { it.value }
        if (suivi.mode == ModeSuivi.SUITE_MAINTENANT) {
            // Undated episodes count as the lowest date here, so this mode always drops them.
            liste = liste.filter { (it.date ?: Long.MIN_VALUE) > suivi.depuis }
        }
        // Ce qui est daté au plus de [passeJusqua] est écarté ; sans date, on garde.
        if (suivi.passeJusqua > 0) {
            liste = liste.filter { (it.date ?: Long.MAX_VALUE) > suivi.passeJusqua }
        }
        return liste
    }

    /**
     * Ce qui suit [fini] dans [suivi], s'il y a lieu d'enchaîner.
     *
     * Le terminé et les épisodes dépassés sont écartés des candidats.
     * Sans enchaînement, il n'y a rien à enchaîner.
     */
    fun apres(suivi: SuiviEmission, gardes: List<Episode>, fini: String): Episode? {
        if (!suivi.mode.enchaine) return null
        val finDate = gardes.firstOrNull { it.id == fini }?.date
        val candidats = candidats(suivi, gardes).filter { it.id != fini && !suivi.estDepasse(it) }
        // S'il y a une date, est suivant ce qui suit CHRONOLOGIQUEMENT ;
        // sans date, le premier candidat.
        return if (finDate != null) {
            // An undated candidate never counts as following a dated finished episode.
            candidats.firstOrNull { (it.date ?: Long.MIN_VALUE) > finDate }
        } else {
            candidats.firstOrNull()
        }
    }

    private fun commence(suivi: SuiviEmission, gardes: List<Episode>): Episode? =
        gardes.firstOrNull { suivi.estReprenable(it) }

    /**
     * Undated episodes rank as oldest. On equal dates the lowest index wins: dates [7, 7] pick
     * index 0.
     */
    private fun plusRecent(gardes: List<Episode>): Episode? =
        gardes.withIndex()
            .maxWithOrNull(
                compareBy<IndexedValue<Episode>> { it.value.date ?: Long.MIN_VALUE }
                    .thenByDescending { it.index },
            )
            ?.value

    /**
     * Le nombre de coupures encore à lire, pour le badge de la liste d'écoute.
     *
     * Sans enchaînement, ce n'est jamais que 0 ou 1. Sinon, ce sont les
     * candidats non dépassés.
     */
    fun restants(suivi: SuiviEmission, gardes: List<Episode>): Int {
        // Without chaining, the count is 1 only if there is something to play.
        if (!suivi.mode.enchaine) return if (choisir(suivi, gardes) != null) 1 else 0
        return candidats(suivi, gardes).count { !suivi.estDepasse(it) }
    }
}
