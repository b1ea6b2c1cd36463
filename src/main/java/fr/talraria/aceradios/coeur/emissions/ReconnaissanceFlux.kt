package fr.talraria.aceradios.coeur.emissions

/**
 * Reconnaît la nature d'un document téléchargé : podcast, réseau de podcasts ou autre,
 * d'après son contenu.
 */
object ReconnaissanceFlux {

    private val RACINE = Regex("", RegexOption.IGNORE_CASE)
    private val FIN = Regex("", RegexOption.IGNORE_CASE)

    fun analyser(corps: String): AnalyseNature {
        val debut = corps.take(4096)
        // Seul le début du document est examiné pour la racine.
        if (RACINE.find(debut) == null) return AnalyseNature(NatureFlux.ILLISIBLE)
        ReseauPodcasts.lire(corps)?.let { return AnalyseNature(NatureFlux.RESEAU, it) }
        if (AnalyseFlux.lire(corps).isNotEmpty()) return AnalyseNature(NatureFlux.PODCAST)
        // Sans épisode, la fin du document départage les deux cas restants.
        return AnalyseNature(
            if (FIN.containsMatchIn(corps.takeLast(512))) NatureFlux.PAS_UN_PODCAST
            else NatureFlux.ILLISIBLE
        )
    }
}
