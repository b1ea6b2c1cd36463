package fr.talraria.aceradios.coeur

/**
 * Le titrage qu'on bâtit pour une station : qui sait dire ce qui passe, et comment.
 *
 * [lireFlux] — le titre se lit dans le flux audio.
 * [api] — l'API du groupe, interrogée pour le titre. Nulle quand la source n'en a pas ou qu'on
 * ne l'a pas résolue.
 * [nrjAudio] — la cible NRJ Audio de la station, si elle en a une.
 */
internal data class PlanTitres(
    val lireFlux: Boolean,
    val api: ApiTitres? = null,
    /** [api] ne sert qu'en repli. */
    val apiEnRepli: Boolean = false,
    /** Historique des titres, lu à part du titre affiché. */
    val historique: ApiTitres? = null,
    /** Historique officiel : l'API de titrage est coupée, l'officiel fait autorité. */
    val officiel: Boolean = false,
    /** Identifiant FG des métadonnées à lire. */
    val metasFg: String? = null,
    val nrjAudio: CibleNrj? = null,
) {
    /**
     * Only these four can yield a title; a plan with just historique or metasFg is not possible.
     */
    val possible: Boolean get() = lireFlux || api != null || officiel || nrjAudio != null

    companion object {
        val AUCUN = PlanTitres(lireFlux = false)

        // Les ids RF absents de la station sont cherchés dans [rfIds].
        fun pour(s: Station, rfIds: Map<String, Int> = emptyMap()): PlanTitres =
            selonGroupe(s, rfIds).let { plan ->
                // Là où l'historique officiel existe, il remplace l'API et l'historique.
                if (HistoriqueOfficiel.TABLE.apiDesactivee(HistoriqueOfficiel.ref(s))) {
                    // Applied after the group rules, so it overrides every group; lireFlux,
                    // metasFg and nrjAudio are kept.
                    plan.copy(officiel = true, api = null, apiEnRepli = false, historique = null)
                } else {
                    plan
                }
            }

        private fun selonGroupe(s: Station, rfIds: Map<String, Int>): PlanTitres {
            return when {
                // Checked before the group, so a radioscoop source wins whatever its groupe;
                // without scoopId it gives AUCUN, not stream reading.
                s.source == "radioscoop" ->
                    s.scoopId?.let { PlanTitres(lireFlux = false, api = ApiTitres.RadioScoop(it)) }
                        ?: AUCUN
                // Les Indés : le titre passe par l'audio, sauf pour le groupe FG.
                s.source == "lesindes" && s.groupe != "fg" -> PlanTitres(lireFlux = true)
                else -> when (s.groupe) {
                    "radiofrance" ->
                        (s.rfId ?: rfIds[s.id])?.let {
                            // The station's own rfId takes precedence over the rfIds lookup.
                            PlanTitres(lireFlux = false, api = ApiTitres.RadioFrance(it))
                        } ?: AUCUN
                    // Avec une cible NRJ Audio, le flux est lu et l'onair NRJ sert d'API s'il est connu ;
                    // sinon l'onair seul, ou à défaut le flux.
                    "nrj" ->
                        NrjAudio.cible(s.id)?.let { cible ->
                            PlanTitres(lireFlux = true, api = OnairNrj.cible(s.id)?.let { (r, c) -> ApiTitres.Nrj(r, c) }, nrjAudio = cible)
                        } ?: OnairNrj.cible(s.id)?.let { (r, c) -> PlanTitres(lireFlux = false, api = ApiTitres.Nrj(r, c)) }
                        ?: PlanTitres(lireFlux = true)
                    "fg" -> PlanTitres(
                        lireFlux = true,
                        historique = s.fgIdMds?.let { ApiTitres.RadioFg(it) },
                        metasFg = s.fgIdMds,
                    )
                    "lagardere" -> {
                        // Ids shaped "lag-<site>-<idplayer>", e.g. "lag-rfm-123", give "rfm" as
                        // site key and "123" as idplayer.
                        val auFil = Regex("^lag-([a-z0-9]+)-([0-9]+)$").find(s.id)

                        // Un hôte inconnu de TitrageLagardere n'est gardé tel quel que s'il est
                        // www.rfm.fr ou www.europe2.fr ; sinon le site vient de l'id de la station.
                        val hote = s.lagSite
                        val site = hote?.let {
                            TitrageLagardere.site(it)
                                ?: it.takeIf { h -> Regex("^www\\.(rfm|europe2)\\.fr$").matches(h) }
                        } ?: auFil?.groupValues?.get(1)?.let(TitrageLagardere::site)
                        val idplayer = s.idplayer ?: auFil?.groupValues?.get(2)
                        // idplayer must be 1 to 6 digits; anything unresolved falls back to stream
                        // reading. This return leaves selonGroupe directly.
                        if (site == null || idplayer == null || !Regex("^[0-9]{1,6}$").matches(idplayer)) {
                            return PlanTitres(lireFlux = true)
                        }
                        val api = ApiTitres.Lagardere(site, idplayer)
                        // Live, the API supplies both title and history; otherwise the stream
                        // gives the title and the API only the history.
                        if (s.estDirect) {
                            PlanTitres(
                                lireFlux = false,
                                api = api,
                                historique = api,
                            )
                        } else {
                            PlanTitres(lireFlux = true, historique = api)
                        }
                    }
                    // Hors direct, un id vidéo M6 donne une API last-tracks, en repli du flux.
                    "fun", "rtl", "rtl2" -> {
                        val site = M6LastTracks.site(s.groupe)
                        // The M6 id must be exactly 24 lowercase hex characters; live stations
                        // never get the API.
                        if (s.estDirect || site == null || !Regex("^[0-9a-f]{24}$").matches(s.id)) {
                            PlanTitres(lireFlux = true)
                        } else {
                            val api = ApiTitres.M6(site, s.id)
                            PlanTitres(lireFlux = true, api = api, historique = api, apiEnRepli = true)
                        }
                    }
                    else -> PlanTitres(lireFlux = true)
                }
            }
        }
    }
}
