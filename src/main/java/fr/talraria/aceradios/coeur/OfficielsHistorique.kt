package fr.talraria.aceradios.coeur

import java.time.ZoneId

/**
 * Lignes d'historique tirées des entrées officielles publiées par la station : périmètre de jours,
 * recherche (et « aimés »), dédoublonnage d'antenne, et filtrage des entrées officielles entre
 * leurs voisins.
 *
 * Tout est PUR et portable (zéro Android).
 */
object OfficielsHistorique {

    /**
     * Les entrées officielles retenues par le filtre [f], des plus récentes aux plus anciennes,
     * mises au format des lignes d'historique.
     */
    fun retenus(
        entrees: List<HistoriqueOfficiel.Entree>,
        libelle: String?,
        f: FiltreHistorique,
        maintenantS: Long,
        clesAimees: Set<String>,
        zone: ZoneId = ZoneId.systemDefault()
    ): List<LigneHistorique> {
        val depuis = f.depuis(maintenantS, zone)
        val requete = Recherche.mots(f.recherche)
        // Dédoublonnage d'antenne de la liste, par artiste et titre et par heure.
        val filtre = DoublonsHistorique.Filtre<HistoriqueOfficiel.Entree>(
            { "" },
            { DoublonsHistorique.cle(it.artiste, it.titre) },
            { it.heure }
        )
        return entrees.sortedByDescending { it.heure }
            .filter { it.heure >= depuis && it.titre.isNotBlank() }
            .filter {
                val cle = Normalisation.cleTitre(it.artiste, it.titre)
                correspond(cle, requete) && (!f.aimesSeulement || cle in clesAimees)
            }
            .filter { filtre.garder(it) }
            .map {
                LigneHistorique(
                    it.artiste, it.titre, it.heure,
                    it.pochette,
                    OrigineTitre.STATION,
                    false,
                    libelle,
                    lien = it.lien
                )
            }
    }

    /**
     * Étiquette d'origine d'une ligne d'historique officiel : seules « station » et « site » sont
     * reconnues ; `null` (ou toute autre valeur) ≙ pas d'étiquette.
     */
    fun etiquetteOrigine(code: String?): String? = when (code) {
        "station", "site" -> code
        else -> null
    }

    private fun correspond(cle: String, requete: List<String>): Boolean {
        var a = 0
        for (m in requete) { val i = cle.indexOf(m, a); if (i < 0) return false; a = i + m.length }
        return true
    }

    /**
     * Entrées officielles qui tiennent entre deux voisins : début strictement avant celui de
     * [avant] et strictement après celui de [apres], sans répéter le passage de l'un d'eux.
     * Les entrées sans début sont écartées.
     */
    fun entre(officielles: List<LigneHistorique>, avant: Voisin?, apres: Voisin?): List<LigneHistorique> =
        officielles.filter { o ->
            val h = o.debut ?: return@filter false
            val cle = DoublonsHistorique.cle(o.artiste, o.titre)
            !(avant != null && h >= avant.debut || apres != null && h <= apres.debut)
                && !repete(cle, h, avant) && !repete(cle, h, apres)
        }

    private fun repete(cle: String, h: Long, voisin: Voisin?) = voisin != null
        && DoublonsHistorique.memePassage(cle, h, DoublonsHistorique.cle(voisin.artiste, voisin.titre), voisin.debut)

    /** Voisin d'une entrée officielle, réduit à ce qui sert au dédoublonnage. */
    data class Voisin(val artiste: String, val titre: String, val debut: Long)
}
