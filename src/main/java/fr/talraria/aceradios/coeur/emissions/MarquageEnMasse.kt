package fr.talraria.aceradios.coeur.emissions

/**
 * « Marquer tout écouté » jusqu'à une date. Contrat :
 *
 * - marque **tous les épisodes dont la date est ≤ la limite, et pas déjà écoutés** ;
 * - les **nouveaux** (date > limite) restent intacts ;
 * - pose la **date-butoir** `passeJusqua = max(existant, limite)`.
 */
object MarquageEnMasse {

    /** Durée d'un jour en secondes. */
    private const val JOUR_S = 86_400L

    /**
     * Les épisodes que [marquer] touchera — pour le compte rendu
     * (« N épisode(s) marqué(s) écouté(s) »).
     */
    fun concernes(
        suivi: SuiviEmission,
        episodes: List<Episode>,
        limite: Long,
    ): List<Episode> = episodes.filter { e ->
        val d = e.date
        // The limit is inclusive; undated episodes are never marked, however late the limit.
        d != null && d <= limite && !suivi.estEcoute(e)
    }

    /**
     * [suivi] après « marquer tout écouté jusqu'à [limite] » : les épisodes concernés sont
     * marqués dans l'ordre de leur date, puis [SuiviEmission.passeJusqua] passe à
     * `max(existant, limite)`.
     */
    fun marquer(suivi: SuiviEmission, episodes: List<Episode>, limite: Long): SuiviEmission {
        var resultat = suivi
        // Oldest first; every date here is non-null after concernes.
        for (e in concernes(suivi, episodes, limite).sortedBy { it.date }) {
            resultat = resultat.marqueEcoute(e.id, CleEpisode.url(e))
        }
        // Applied even when nothing was marked; the cutoff never moves back, e.g. existing 2000
        // with limite 1500 stays 2000.
        return resultat.copy(passeJusqua = maxOf(resultat.passeJusqua, limite))
    }

    /** Compte rendu utilisateur d'une opération [concernes]. */
    fun libelle(n: Int): String = when (n) {
        0 -> "Rien à marquer : tout est déjà écouté jusqu'à cette date."
        1 -> "1 épisode marqué écouté."
        else -> "$n épisodes marqués écoutés."
    }

    /** « il y a n jours » à partir de [maintenant], en secondes. */
    fun ilYA(maintenant: Long, jours: Int): Long =
        maintenant - jours * JOUR_S
}
