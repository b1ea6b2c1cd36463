package fr.talraria.aceradios.coeur.emissions

/**
 * Remplacement d'émissions personnelles par leur équivalent du catalogue.
 *
 * Le raccord passe par la clé de l'adresse du flux ; les épisodes, l'écoute et
 * la dernière écoute sont reportés sur les nouveaux identifiants.
 */
object RemplacementCatalogue {
    /**
     * Clé de comparaison d'une adresse de flux : fragment après « # » écarté,
     * schéma retiré, minuscules, « www. » et barres finales sans effet.
     */
    fun cle(flux: String): String = flux.trim()
        .substringBefore('#')
        .replaceFirst(Regex("^[A-Za-z][A-Za-z0-9+.-]*://"), "")
        .lowercase()
        .removePrefix("www.")
        .trimEnd('/')

    /** Indique par émission quel identifiant du catalogue lui correspond. */
    fun correspondances(
        perso: List<Emission>,
        catalogue: CatalogueEmissions,
    ): Map<String, String> {
        val parCle = HashMap<String, String>()
        catalogue.emissions.forEach { parCle.putIfAbsent(cle(it.flux), it.id) }
        // Personal emissions whose key has no catalogue match are left out of the map.
        return perso.mapNotNull { emission ->
            parCle[cle(emission.flux)]?.let { emission.id to it }
        }.toMap()
    }

    /**
     * Retrouve l'épisode correspondant : même identifiant, sinon même adresse,
     * sinon même date et même titre normalisé.
     */
    fun episodeCorrespondant(
        ancien: Episode,
        nouveaux: List<Episode>,
    ): Episode? = nouveaux.firstOrNull { it.id == ancien.id }
        ?: nouveaux.firstOrNull { cle(it.url) == cle(ancien.url) }
        ?: nouveaux.firstOrNull {
            // The last fallback needs a known date, so two episodes without a date never match
            // this way.
            ancien.date != null && it.date == ancien.date &&
                ClasseurEpisodes.normaliser(it.titre) == ClasseurEpisodes.normaliser(ancien.titre)
        }

    /** Reporte les écoutes et l'épisode en cours sur les nouveaux identifiants. */
    fun suivi(
        ancien: SuiviEmission,
        nouveauId: String,
        anciens: List<Episode>,
        nouveaux: List<Episode>,
    ): SuiviEmission {
        fun carte(identifiant: String): String {
            // Ids absent from the old episodes, or with no counterpart, stay unchanged.
            val episode = anciens.firstOrNull { it.id == identifiant } ?: return identifiant
            return episodeCorrespondant(episode, nouveaux)?.id ?: identifiant
        }
        // distinct removes repeats when several old ids lead to the same new episode.
        return ancien.copy(
            id = nouveauId,
            ecoutes = ancien.ecoutes.map { carte(it) }.distinct(),
            enCours = ancien.enCours?.let { carte(it) },
        )
    }

    /** Reporte la dernière écoute de l'ancienne émission sur la nouvelle. */
    fun derniere(
        d: DerniereEcouteEmission?,
        ancienId: String,
        nouveauId: String,
        anciens: List<Episode>,
        nouveaux: List<Episode>,
    ): DerniereEcouteEmission? = d?.takeIf { it.emission == ancienId }?.let { ref ->
        val episode = anciens.firstOrNull { it.id == ref.episode }
        // An unknown or unmatched old episode keeps its previous id.
        val cible = episode
            ?.let { episodeCorrespondant(it, nouveaux)?.id }
            ?: ref.episode
        ref.copy(emission = nouveauId, episode = cible)
    } ?: d

    /** Garde un seul suivi lorsque l'émission équivalente est déjà suivie. */
    fun remplacer(
        suivis: List<SuiviEmission>,
        ancienId: String,
        nouveau: SuiviEmission,
    ): List<SuiviEmission> {
        // If the new id is already followed, the old entry is dropped and its listens are appended
        // to the existing ones. The existing enCours stays, and only the latest 600 distinct
        // listens remain.
        val existe = suivis.any { it.id == nouveau.id }
        return if (!existe) suivis.map { if (it.id == ancienId) nouveau else it }
        else suivis.filter { it.id != ancienId }.map { suivi ->
            if (suivi.id == nouveau.id) suivi.copy(
                ecoutes = (suivi.ecoutes + nouveau.ecoutes).distinct().takeLast(600),
            ) else suivi
        }
    }
}
