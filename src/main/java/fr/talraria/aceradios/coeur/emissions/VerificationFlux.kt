package fr.talraria.aceradios.coeur.emissions

/**
 * Vérification d'un flux d'épisodes selon les règles : tri des épisodes
 * gardés, décompte des motifs d'écart, et repli sur des règles assouplies
 * quand les règles demandées ne gardent rien.
 */
object VerificationFlux {

    /** Paliers d'assouplissement des règles, dans l'ordre d'essai ; un palier
     *  identique aux règles d'origine est omis, les doublons aussi. */
    fun paliers(r: ReglesEpisodes): List<ReglesEpisodes> {
        val paliers = listOf(
            r.copy(titreExige = emptyList()),
            r.copy(titreExclut = emptyList(), dureeMinS = 0, titreExige = emptyList()),
        )
        // A tier equal to the requested rules is dropped, so if titreExige is already empty
        // only the second tier remains.
        return paliers.filter { it != r }.distinct()
    }

    /**
     * Bilan de la vérification du flux selon les règles, assouplies au besoin.
     */
    fun faire(episodes: List<Episode>, regles: ReglesEpisodes): BilanFlux {
        // An empty feed is reported as VIDE without classifying anything.
        if (episodes.isEmpty()) return BilanFlux(EtatFlux.VIDE, emptyList(), 0, emptyMap(), regles, false)

        // Le réglage demandé d'abord : s'il garde quelque chose, il fait foi.
        val demande = trier(episodes, regles)
        if (demande.gardes.isNotEmpty()) return demande.vers(EtatFlux.OK, regles, assoupli = false)

        // Rien de gardé : le premier palier qui garde un épisode l'emporte.
        for (palier in paliers(regles)) {
            val gardeur = trier(episodes, palier)
            if (gardeur.gardes.isNotEmpty()) return gardeur.vers(EtatFlux.OK, palier, assoupli = true)
        }
        // When no tier keeps anything, the counts reported are those under the requested rules,
        // not the last tier.
        return trier(episodes, regles).vers(EtatFlux.REGLES_TROP_STRICTES, regles, assoupli = false)
    }

    /**
     * Les épisodes écartés avec leur motif, au plus [max].
     */
    fun ecartes(episodes: List<Episode>, regles: ReglesEpisodes, max: Int = 60): List<EpisodeEcarte> =
        episodes.asSequence()
            .map { it to ClasseurEpisodes.classer(it, regles) }
            .filter { !it.second.garde }
            .map { (ep, v) -> EpisodeEcarte(ep, v.raison) }
            .take(max)
            .toList()

    private fun trier(episodes: List<Episode>, regles: ReglesEpisodes): Tri {
        val raisons = mutableMapOf<String, Int>()
        val gardes = mutableListOf<Episode>()
        for (ep in episodes) {
            val verdict = ClasseurEpisodes.classer(ep, regles)
            if (verdict.garde) gardes.add(ep) else {
                // A reason without ':' is counted under its whole text.
                val regle = verdict.raison.substringBefore(':')   // la raison jusqu'au premier « : »
                raisons.merge(regle, 1, Int::plus)
            }
        }
        return Tri(gardes, raisons)
    }

    private class Tri(val gardes: List<Episode>, val raisons: Map<String, Int>) {
        fun vers(etat: EtatFlux, regles: ReglesEpisodes, assoupli: Boolean) =
            BilanFlux(etat, gardes, raisons.values.sum(), raisons, regles, assoupli)
    }
}
