package fr.talraria.aceradios.coeur

import kotlin.math.abs

/**
 * Fusion téléphone + site pour l'affichage de l'historique. Les titres du site qui
 * correspondent à une ligne du téléphone (même clé, écart ≤ ECART s) l'enrichissent ;
 * les autres s'ajoutent avec l'origine SITE.
 */
object FusionHistorique {
    /**
     * In seconds: a site title within three minutes of a phone line counts as the same play.
     */
    const val ECART = 180L

    fun fusionner(
        local: List<EntreeHistorique>,
        site: ApiSite.TitresStation?,
        enCoursLocal: Titre?,
    ): List<LigneHistorique> {
        val lignes = ArrayList<LigneHistorique>()
        val cleAeCours = enCoursLocal?.cle

        local.forEachIndexed { i, e ->
            val enCours = i == 0 && cleAeCours != null && e.cle == cleAeCours
            lignes.add(LigneHistorique(e.artiste, e.titre, e.debut, e.pochette,
                OrigineTitre.TELEPHONE, enCours))
        }

        // Le « en cours » du site d'abord, puis l'historique du site (titres non communiqués exclus).
        val serveurs = buildList {
            site?.enCours?.takeIf { !it.nonCommunique }?.let { add(it to true) }
            site?.historique?.filter { !it.nonCommunique }?.forEach { add(it to false) }
        }
        for ((t, estEnCours) in serveurs) {
            val debutS = t.debut?.epochSecond
            val cle = Normalisation.cleTitre(t.artiste, t.titre)
            // A missing start time on either side matches on the key alone; the first match wins.
            val idx = lignes.indexOfFirst { l ->
                Normalisation.cleTitre(l.artiste, l.titre) == cle &&
                    (l.debut == null || debutS == null || abs(l.debut - debutS) <= ECART)
            }
            if (idx >= 0) {
                // Le serveur confirme : il apporte la pochette, et le « en cours » s'il manquait.
                val l = lignes[idx]
                // The phone's cover wins, and the site marks a line current only when the phone
                // has no current title.
                lignes[idx] = l.copy(
                    pochette = l.pochette ?: t.pochette,
                    enCours = l.enCours || (estEnCours && cleAeCours == null))
            } else {
                lignes.add(LigneHistorique(t.artiste, t.titre, debutS, t.pochette,
                    OrigineTitre.SITE, enCours = estEnCours && cleAeCours == null))
            }
        }

        // Current lines first, then newest first; a missing start sorts as 0, so last.
        return lignes.sortedWith(compareByDescending<LigneHistorique> { it.enCours }
            .thenByDescending { it.debut ?: 0L })
    }

    /**
     * Greffe l'historique OFFICIEL de la station par-dessus la fusion locale/serveur.
     * Une ligne locale qui correspond à une entrée officielle (même morceau, heure proche)
     * l'ENRICHIT (pochette de secours, « en cours », origine ajoutée à `aussi`) ;
     * sinon elle est gardée telle quelle à côté des entrées officielles.
     */
    fun avecOfficiel(
        lignes: List<LigneHistorique>,
        officiel: List<HistoriqueOfficiel.Entree>,
        libelle: String?,
    ): List<LigneHistorique> {
        // With no official entries the lines are returned unchanged.
        if (officiel.isEmpty()) return lignes
        val greffes = officiel.map { e ->
            LigneHistorique(
                artiste = e.artiste, titre = e.titre, debut = e.heure, pochette = e.pochette,
                origine = OrigineTitre.STATION, enCours = false, libelleOfficiel = libelle,
                lien = e.lien,
            )
        }.toMutableList()
        val ajoutees = ArrayList<LigneHistorique>()
        for (l in lignes) {
            val cle = HistoriqueOfficiel.cle(l.artiste, l.titre)
            // The window here is 120 s, tighter than ECART; an official entry without a time is
            // compared as 0.
            val idx = greffes.indexOfFirst { g ->
                HistoriqueOfficiel.cle(g.artiste, g.titre) == cle &&
                    (l.debut == null || abs((g.debut ?: 0L) - l.debut) <= 120L)
            }
            // Unmatched lines are kept as they are beside the official entries.
            if (idx < 0) { ajoutees.add(l); continue }
            val g = greffes[idx]
            val origine = l.origine.libelle
            // Several local lines may land on one official entry; aussi still lists each origin
            // once.
            greffes[idx] = g.copy(
                pochette = g.pochette ?: l.pochette,                 // l'officiel a priorité, sinon local
                enCours = g.enCours || l.enCours,
                aussi = if (origine in g.aussi) g.aussi else g.aussi + origine,
            )
        }
        return (greffes + ajoutees).sortedWith(
            compareByDescending<LigneHistorique> { it.enCours }.thenByDescending { it.debut ?: 0L },
        )
    }
}
