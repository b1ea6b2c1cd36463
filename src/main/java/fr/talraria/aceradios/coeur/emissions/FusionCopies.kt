package fr.talraria.aceradios.coeur.emissions

/** Fusionne une copie fraîche d'un flux avec la copie en cache. */
object FusionCopies {

    /**
     * Greffe sur la copie en cache les émissions reçues, suivies des anciennes
     * que la copie reçue ne contient pas, triées par date et limitées à 400.
     * Les champs reçus absents reprennent ceux de l'ancienne copie.
     */
    fun fusionner(ancienne: CopieFlux, recue: CopieFlux): CopieFlux {
        // On an id collision the received episode wins over the cached one.
        val ids = recue.gardes.map { it.id }.toSet()

        return CopieFlux(
            etag = ancienne.etag,
            modifie = ancienne.modifie,
            verifieLe = recue.verifieLe,
            echecLe = 0L,
            etat = recue.etat ?: ancienne.etat,
            ecartes = ancienne.ecartes,
            assouplies = ancienne.assouplies,
            gardes = parDate(recue.gardes + ancienne.gardes.filterNot { it.id in ids }).take(400),
            description = recue.description ?: ancienne.description,
            ecartesListe = ancienne.ecartesListe,
            blocage = recue.blocage,
            viePrivee = recue.viePrivee,
            flux = recue.flux ?: ancienne.flux,
        )
    }

    /**
     * Conserve du cache les émissions inconnues de la copie reçue (ni par id ni
     * par adresse, écartées comprises) qui sont l'épisode en cours, ou, depuis le
     * cache, plus récentes que la plus récente des émissions reçues.
     */
    fun remplacer(
        ancienne: CopieFlux,
        recue: CopieFlux,
        enCours: String?,
        depuisCache: Boolean = false,
    ): CopieFlux {
        val ids = recue.gardes.map { it.id }.toSet()
        // Excluded episodes count as known, so the cache never brings them back.
        val connus = ids + recue.ecartesListe.map { it.episode.id }
        val cles = (recue.gardes + recue.ecartesListe.map { it.episode })
            .map { CleEpisode.url(it) }
            .toSet()
        // Newest received date; null when no received episode is dated, then only the episode in
        // progress can be kept.
        val ancreAActif = recue.gardes.mapNotNull { it.date }.maxOrNull()
        val aConserver = ancienne.gardes.filter {
            // Matching by URL key too keeps an episode whose id changed from appearing twice.
            it.id !in connus && CleEpisode.url(it) !in cles &&
                (it.id == enCours || CleEpisode.url(it) == enCours ||
                    (depuisCache && ancreAActif != null && it.date?.let { date -> date > ancreAActif } == true))
        }
        // Nothing to keep: the received copy is returned as is.
        if (aConserver.isEmpty()) return recue
        return recue.copy(gardes = parDate(recue.gardes + aConserver))
    }

    /** Plus récent d'abord, mais seulement si tous ont une date. */
    private fun parDate(l: List<Episode>): List<Episode> =
        if (l.any { it.date == null }) l else l.sortedByDescending { it.date }
}
