package fr.talraria.aceradios.coeur.emissions

/**
 * Le choix de l'épisode d'une émission à jouer : le principal, et le reste.
 */
object EpisodePrincipal {

    /**
     * Part du créneau qu'un épisode doit remplir pour être l'émission.
     */
    const val PART_MIN = 0.4

    /**
     * Choisit l'épisode à jouer parmi [episodes].
     * Une liste vide donne un choix vide: rien à jouer, section vide.
     */
    fun choisir(episodes: List<Episode>, creneauS: Long, regles: ReglesEpisodes): ChoixEpisodes {
        if (episodes.isEmpty()) return ChoixEpisodes(principal = null, extraits = emptyList())
        // If the classifier keeps none, every episode stays a candidate, so a principal can still
        // be chosen.
        val candidats = episodes.filter { ClasseurEpisodes.classer(it, regles).garde }
            .ifEmpty { episodes }
        // Counts all episodes, not just the candidates.
        val seul = episodes.size == 1
        // The longest qualifying episode wins, with the latest date breaking ties. A missing
        // duration or date counts as 0.
        val principal = candidats
            .filter { assezLong(it, creneauS, seul) }
            .maxWithOrNull(compareBy({ it.dureeS ?: 0L }, { it.date ?: 0L }))
        return ChoixEpisodes(
            principal = principal,
            extraits = episodes.filter { it !== principal }
        )
    }

    /** Assez long pour être l'émission: la durée connue tranche, sinon l'épisode est seul à porter le flux. */
    private fun assezLong(e: Episode, creneauS: Long, seul: Boolean): Boolean {
        val duree = e.dureeS
        // A 3600 s slot needs at least 1440 s. A zero slot rejects any known duration.
        return if (duree != null) creneauS > 0 && duree >= creneauS * PART_MIN else seul
    }

    /**
     * Libellé de la section extraits: "+ 3 extraits" ou
     * "Pas d'émission complète, 2 extraits". Chaîne vide s'il n'y a pas
     * d'extraits.
     */
    fun libelleExtraits(n: Int, avecPrincipal: Boolean): String {
        if (n <= 0) return ""
        val chiffre = if (n == 1) "1 extrait" else "$n extraits"
        return if (avecPrincipal) "+ $chiffre" else "Pas d'émission complète, $chiffre"
    }
}
