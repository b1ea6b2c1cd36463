package fr.talraria.aceradios.coeur.emissions

/**
 * Ce que lance la tuile d'une émission : la reprise de la lecture, un neuf,
 * le dernier paru non écouté, la radio, ou rien.
 */
enum class LancementTuile {
    REPRISE,
    NEUF,
    DERNIER_PARU,
    RADIO,
    /** Rien à amorcer. */
    RIEN,
    ;

    companion object {
        /**
         * Choix par ordre de priorité.
         *
         * @param reprise une reprise est possible : elle l'emporte.
         * @param neuf il reste un neuf à amorcer.
         * @param dernierParu un dernier non-écouté existe ([dernierParuNonEcoute]).
         * @param radio l'émission a une radio : dernier repli.
         */
        fun choisir(
            reprise: Boolean,
            neuf: Boolean,
            dernierParu: Boolean,
            radio: Boolean,
        ): LancementTuile = when {
            // Branch order is the priority: with reprise and radio both true, REPRISE wins; RIEN
            // only when all four are false.
            reprise -> REPRISE
            neuf -> NEUF
            dernierParu -> DERNIER_PARU
            radio -> RADIO
            else -> RIEN
        }

        /**
         * Choix du « dernier non-écouté » : un épisode non dépassé (cf.
         * [SuiviEmission.estDepasse]) et dont aucune copie n'est déjà écoutée
         * ([CopiesEcouteesAilleurs]).
         *
         * Groupe de journal : **un épisode par groupe** — le plus récent du groupe,
         * retenu seulement s'il appartient au service examiné ; sinon le groupe ne
         * propose rien pour ce service.
         *
         * Départage : service prioritaire d'abord, puis plus récent (un épisode sans
         * date passe après les épisodes datés), puis ordre des services.
         *
         * @return null = rien d'amorçable.
         */
        fun dernierParuNonEcoute(
            entrees: List<EntreeDernierParu>,
            refus: Set<String> = emptySet(),
        ): ChoixDernierParu? {
            /** Membres de chaque groupe de journal (hors sans-groupe). */
            val memesGroupe = entrees
                .filter { it.groupeJournal != null }
                .groupBy { it.groupeJournal }
            /** Une copie de l'épisode est-elle déjà écoutée ailleurs ? */
            val ecoutees = CopiesEcouteesAilleurs(entrees, refus)

            // An empty list, or no entry yielding an episode, gives null.
            return entrees
                .mapIndexedNotNull { index, entree ->
                    val groupe = entree.groupeJournal
                    val episode = if (groupe == null) {
                        // Service isolé : son plus récent non écouté.
                        plusRecentNonEcoute(entree.suivi, entree.episodes, ecoutees)
                    } else {
                        // Groupe de journal : un épisode par groupe, décidé sur tous ses services.
                        dernierDuGroupe(memesGroupe.getValue(groupe), entree)
                            // copie déjà écoutée ailleurs → le groupe ne propose rien.
                            ?.takeUnless { ecoutees.copieEcoutee(entree.suivi.id, it) }
                    } ?: return@mapIndexedNotNull null
                    // The Boolean sorts descending, so prioritaire services come first; an undated
                    // episode counts as Long.MIN_VALUE and loses to any dated one.
                    Triple(ChoixDernierParu(entree.suivi.id, episode), entree.suivi.prioritaire, index)
                }
                // Plus prioritaire d'abord, puis plus récent, puis ordre des services.
                .minWithOrNull(
                    compareByDescending<Triple<ChoixDernierParu, Boolean, Int>> { it.second }
                        .thenByDescending { it.first.episode.date ?: Long.MIN_VALUE }
                        .thenBy { it.third },
                )?.first
        }

        /**
         * Plus récent épisode d'un service ni dépassé ([SuiviEmission.estDepasse])
         * ni déjà écouté ailleurs.
         * Égalité : ordre d'arrivée des épisodes (le premier l'emporte).
         */
        private fun plusRecentNonEcoute(
            suivi: SuiviEmission,
            episodes: List<Episode>,
            ecoutees: CopiesEcouteesAilleurs,
        ): Episode? = episodes
            .withIndex()
            .filter { !suivi.estDepasse(it.value) && !ecoutees.copieEcoutee(suivi.id, it.value) }
            .minWithOrNull(
                compareByDescending<IndexedValue<Episode>> { it.value.date ?: Long.MIN_VALUE }
                    .thenBy { it.index },
            )?.value

        /**
         * Épisode du groupe à lancer pour [x] (un par groupe) : le plus récent de
         * tous les épisodes du groupe, s'il appartient à [x] et n'est pas dépassé
         * pour lui ; sinon rien. Égalités : ordre des services, puis ordre
         * d'apparition.
         */
        private fun dernierDuGroupe(
            membres: List<EntreeDernierParu>,
            x: EntreeDernierParu,
        ): Episode? {
            // The newest episode is picked before the estDepasse check, so a past newest makes the
            // group offer nothing rather than an older episode. Ties go by member index, then
            // episode index: equal dates in members 0 and 2 go to member 0.
            val (origine, meilleur) = membres
                .flatMapIndexed { i, m -> m.episodes.mapIndexed { j, e -> Triple(m, i, j) to e } }
                .minWithOrNull(
                    compareByDescending<Pair<Triple<EntreeDernierParu, Int, Int>, Episode>> { it.second.date ?: Long.MIN_VALUE }
                        .thenBy { it.first.second }
                        .thenBy { it.first.third },
                ) ?: return null
            // This is an identity check, so a distinct entry equal to x does not count as the
            // owner. Only one member owns the winner, so at most one entry per group proposes an
            // episode.
            return if (origine.first === x && !x.suivi.estDepasse(meilleur)) meilleur else null
        }
    }
}
