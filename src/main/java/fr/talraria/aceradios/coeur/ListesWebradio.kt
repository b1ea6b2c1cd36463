package fr.talraria.aceradios.coeur

import fr.talraria.contrat.mymusic1.Contexte
import fr.talraria.contrat.mymusic1.ListeDemandee
import fr.talraria.contrat.mymusic1.TitreDemande

/**
 * Les listes de titres demandées pour une webradio : titres diffusés, titres
 * d'attente et listes composées à la main. Une liste garde au plus 500 titres.
 */
object ListesWebradio {

    /** Les titres diffusés par cette station, sans les titres écartés. */
    fun titresDiffuses(
        stationId: String,
        entendus: List<PassageStation>,
        historique: List<PassageStation>,
        ecartes: List<TitreEcarte>,
    ): List<TitreDemande> {
        // Counts from live passages and from history are merged before exclusion, so a title found
        // in both yields a single entry.
        val fusion = DiffusionsStation.fusionner(
            DiffusionsStation.compter(entendus, stationId),
            DiffusionsStation.compter(historique, stationId),
        )
        // Exclusion runs before the 500 cap in retenir, so excluded titles never take one of the
        // 500 places.
        return retenir(fusion, stationId, ecartes)
    }

    /**
     * Les titres d'une écoute en attente, dans l'ordre des replis :
     *  1. les titres que CETTE webradio a diffusés (`stationId`) ;
     *  2. à défaut, ce que les AUTRES webradios ont diffusé ;
     *  3. à défaut, « J'aime », du plus récent au plus ancien.
     *
     * Les titres écartés sont retirés à chaque étage.
     */
    fun titresAttente(
        stationId: String,
        entendus: List<PassageStation>,
        historique: List<PassageStation>,
        autresRadios: List<PassageStation>,
        aimes: List<TitreAime>,
        ecartes: List<TitreEcarte>,
    ): TitresAttente {
        // Each stage returns as soon as it yields at least one title after exclusion. A later
        // stage is reached only when every earlier one is empty.
        val propres = titresDiffuses(stationId, entendus, historique, ecartes)
        if (propres.isNotEmpty()) return TitresAttente(propres, SourceTitres.STATION)

        // À défaut, ce que les autres radios ont diffusé.
        val dAilleurs = retenir(
            DiffusionsStation.fusionner(
                DiffusionsStation.compter(autresRadios.map { it.copy(station = null) }, stationId),
                emptyMap(),
            ),
            stationId, ecartes,
        )
        // Other stations' passages have their stationId cleared before counting against this
        // stationId. The kept titles are then stamped with this station's id by retenir.
        if (dAilleurs.isNotEmpty()) return TitresAttente(dAilleurs, SourceTitres.AUTRES_RADIOS)

        // Likes are sorted newest first before filtering, so the cap below keeps the 500 most
        // recent non-excluded likes. A blank stationId becomes null.
        val carnet = aimes
            .sortedByDescending { it.le }
            .filter { aime ->
                ecartes.none { ecarte -> Correspondance.correspond(ecarte.artiste, ecarte.titre, aime.artiste, aime.titre) }
            }
            .map { aime ->
                TitreDemande(
                    interprete = aime.artiste,
                    titre = aime.titre,
                    stationId = aime.stationId.ifBlank { null },
                )
            }
        if (carnet.isNotEmpty()) return TitresAttente(carnet.take(500), SourceTitres.AIMES)

        // All three stages were empty: an empty list tagged AUCUNE, never null.
        return TitresAttente(emptyList(), SourceTitres.AUCUNE)
    }

    /** Les diffusions non écartées, ramenées en titres demandés. */
    private fun retenir(
        diffusions: List<TitreDiffusion>,
        stationId: String,
        ecartes: List<TitreEcarte>,
    ): List<TitreDemande> = diffusions
        .filterNot { d -> ecartes.any { e -> Correspondance.correspond(e.artiste, e.titre, d.artiste, d.titre) } }
        .take(500)
        .map {
            // stationId is the requested station for every entry, including titles taken from
            // other radios.
            TitreDemande(
                interprete = it.artiste,
                titre = it.titre,
                stationId = stationId,
                // Une date nulle ou négative n'est pas transmise.
                dernier = it.dernier.takeIf { d -> d > 0L },
            )
        }

    // ---------------------------------------------------------------------
    // Constructeurs de liste au nom explicite
    // ---------------------------------------------------------------------

    /** L'attente d'une coupure sur cette station. */
    fun attenteCoupure(
        stationId: String,
        stationNom: String,
        titres: List<TitreDemande>,
    ): ListeDemandee? = liste(Contexte.ATTENTE_COUPURE, "Coupure sur $stationNom", stationId, titres)

    /** Une playlist proche de cette station. */
    fun playlistProche(
        stationId: String,
        stationNom: String,
        titres: List<TitreDemande>,
    ): ListeDemandee? = liste(Contexte.PLAYLIST_PROCHE, "Playlist proche de $stationNom", stationId, titres)

    /** Un seul titre, à écouter chez soi. */
    fun chezMoi(stationId: String?, artiste: String, titre: String): ListeDemandee? = liste(
        Contexte.CHEZ_MOI,
        nom = "Chez moi",
        stationId = stationId,
        titres = listOf(TitreDemande(interprete = artiste, titre = titre, stationId = stationId)),
    )

    /** Réécouter un titre aimé. */
    fun jAime(aime: TitreAime): ListeDemandee? {
        // A blank stationId or the "partage" marker counts as no station, for both the list and
        // its single title.
        val station = aime.stationId.takeUnless { it.isBlank() || it == "partage" }
        return liste(
            Contexte.J_AIME,
            nom = "Titre aimé",
            stationId = station,
            titres = listOf(TitreDemande(interprete = aime.artiste, titre = aime.titre, stationId = station)),
        )
    }

    // ---------------------------------------------------------------------
    //   Les listes construites à la main
    // ---------------------------------------------------------------------

    /** La playlist d'une radio, en paires (artiste, titre). */
    fun playlistRadio(
        stationId: String,
        stationNom: String,
        titres: List<Pair<String, String>>,
    ): ListeDemandee? = liste(
        Contexte.PLAYLIST_RADIO,
        nom = "Playlist de $stationNom",
        stationId = stationId,
        titres = titres.map { (artiste, titre) -> TitreDemande(interprete = artiste, titre = titre, stationId = stationId) },
    )

    /** Une liste de titres à télécharger, sous le libellé donné. */
    fun telecharger(
        libelle: String,
        stationId: String?,
        titres: List<Pair<String, String>>,
    ): ListeDemandee? = liste(
        Contexte.TELECHARGER,
        nom = libelle,
        stationId = stationId,
        titres = titres.map { (artiste, titre) -> TitreDemande(interprete = artiste, titre = titre, stationId = stationId) },
    )

    // ---------------------------------------------------------------------

    /** Une liste aux titres nettoyés. Un titre vide est jeté avant de juger la
     *  liste vide ; une liste vide donne null. */
    private fun liste(
        contexte: Contexte,
        nom: String,
        stationId: String?,
        titres: List<TitreDemande>,
    ): ListeDemandee? {
        // Cleaning runs before the blank check, so a title that TitrePropre reduces to blank is
        // dropped. The 500 cap counts only the titles that remain.
        val kept = titres
            .map { it.copy(interprete = TitrePropre.artiste(it.interprete), titre = TitrePropre.titre(it.titre)) }
            .filter { it.interprete.isNotBlank() && it.titre.isNotBlank() }
            .take(500)
        // Null rather than an empty list, so callers must handle null.
        return if (kept.isNotEmpty()) ListeDemandee(contexte, kept, stationId, nom) else null
    }
}
