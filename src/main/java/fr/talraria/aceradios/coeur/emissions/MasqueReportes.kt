package fr.talraria.aceradios.coeur.emissions

/**
 * Masque les épisodes **reportés** d'une émission de son suivi — en les **marquant
 * d'office écoutés** via les marqueurs existants de [SuiviEmission]. Deux cas :
 *  - **passés** : le curseur est tiré à leur date via [SuiviEmission.passer] ;
 *  - sinon : l'épisode et sa clé notée sont ajoutés aux écoutes.
 */
object MasqueReportes {

    /** [suivi] avec ses épisodes reportés [exclus] masqués (no‑op s'il n'y en a pas). */
    fun masquer(suivi: SuiviEmission, exclus: List<RefEpisode>): SuiviEmission {
        var s = suivi
        // References for other emissions are ignored.
        for (e in exclus.filter { it.emission == suivi.id }) {
            // An empty key counts as absent, so it is neither passed on nor noted.
            val cle = e.cle.takeIf { it.isNotEmpty() }
            // Otherwise the episode id is added, plus the noted key when present.
            s = if (e.passee)
                s.passer(e.episode, e.date, cle)
            else
                s.copy(ecoutes = s.ecoutes + listOfNotNull(e.episode, cle?.let { s.cleNotee(it) }))
        }
        return s
    }

    /** Applique le masque à chaque suivi de [suivis] (même liste si [exclus] vide). */
    fun masquer(suivis: List<SuiviEmission>, exclus: List<RefEpisode>): List<SuiviEmission> =
        if (exclus.isEmpty()) suivis else suivis.map { masquer(it, exclus) }
}
