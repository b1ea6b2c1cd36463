package fr.talraria.aceradios.coeur.emissions

/**
 * Quoi mettre en tête du fil « Nouveautés des émissions ». On parcourt les émissions dans
 * l'ordre donné ; à la première qui a de l'inédit à offrir, on renvoie où reprendre —
 * l'épisode individuel pour un simple, ou le groupe, choisi par [ChoixGroupe].
 */
object NouveauteEmissions {
    data class Choix(val emission: Emission, val episode: Episode)

    /**
     * @param ordre les identifiants d'émissions, dans l'ordre de parcours
     * @param suivis les suivis du compte
     * @param trouver la fiche d'une émission
     * @param gardesDe les gardes du flux d'une émission
     * @param groupes les émissions groupées en collections
     * @param refus les refus transmis à [ChoixGroupe]
     */
    fun premiere(
        ordre: List<String>,
        suivis: List<SuiviEmission>,
        trouver: (String) -> Emission?,
        gardesDe: (String) -> List<Episode>,
        groupes: List<GroupeEmissions> = emptyList(),
        refus: Set<String> = emptySet()
    ): Choix? {
        /**
         * Group keys carry a "g:" prefix and journal sets use their EnsembleJournaux key, so each
         * is tried once even when several members appear in ordre.
         */
        val vus = HashSet<String>()
        for (id in ordre) {
            val emission = trouver(id) ?: continue
            // Emissions that are not followed are skipped even when listed in ordre.
            val suivi = suivis.find { it.id == id } ?: continue
            // Group membership takes precedence over journal status. A group that yields nothing
            // is not retried for its later members.
            groupes.find { it.contient(id) }?.let { groupe ->
                if (vus.add("g:${groupe.id}")) {
                    choixGroupe(groupe, suivis, trouver, gardesDe, refus)?.let { return it }
                }
                continue
            }
            if (EnsembleJournaux.estJournal(emission)) {
                val cle = EnsembleJournaux.groupe(emission)
                if (vus.add(cle)) {
                    // Aliases come from every follow, not only from ordre, so a set member missing
                    // from ordre still competes.
                    val aliases = suivis.mapNotNull { s ->
                        trouver(s.id)
                            ?.takeIf { EnsembleJournaux.estJournal(it) && EnsembleJournaux.groupe(it) == cle }
                            ?.let { em -> em to gardesDe(em.id) }
                    }
                    // Le plus récent de l'ensemble, s'il reste à écouter.
                    EnsembleJournaux.plusRecent(aliases)?.let {
                        if (EnsembleJournaux.aEcouter(it, suivis)) {
                            return Choix(it.emission, it.episode)
                        }
                    }
                }
                continue
            }
            ChoixEpisode.nonEcoute(suivi, gardesDe(id))?.let { return Choix(emission, it) }
        }
        return null
    }

    private fun choixGroupe(
        g: GroupeEmissions,
        suivis: List<SuiviEmission>,
        trouver: (String) -> Emission?,
        gardesDe: (String) -> List<Episode>,
        refus: Set<String>
    ): Choix? {
        // Members without a fiche or a follow are left out before ChoixGroupe chooses.
        val membres = g.membres.mapNotNull { id ->
            val emission = trouver(id) ?: return@mapNotNull null
            val suivi = suivis.find { it.id == id } ?: return@mapNotNull null
            MembreGroupe(emission, suivi, gardesDe(id))
        }
        return ChoixGroupe.choisir(g, membres, refus)?.let { Choix(it.emission, it.episode) }
    }
}
