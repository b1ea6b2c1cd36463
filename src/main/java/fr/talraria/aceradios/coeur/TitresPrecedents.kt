package fr.talraria.aceradios.coeur

import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Assemblage de l'écran « Titres précédents » — pur et testable.
 *
 * Deux sources de titres s'y croisent :
 *  - le relevé téléphone ;
 *  - l'historique officiel du flux (cf. [FusionHistorique]).
 *
 * Le 1er titre réémis juste sous le titre en cours est retiré.
 */
object TitresPrecedents {

    const val APERCU: Int = 3

    /** Fenêtre de pagination — rendu progressif de l'historique. */
    const val PAGE: Int = 30

    /** Marge par défaut avant le chargement de la page suivante. */
    const val MARGE: Int = 8

    /** Un titre à moins de 2 min de l'entrée locale en cours, de même titre,
        est le même délivré par le flux : à ne pas afficher deux fois. */
    const val ECART_EN_COURS: Long = 120L

    /**
     * Assemble les lignes de l'écran : les titres locaux (hors le courant)
     * sont fusionnés avec le flux officiel.
     */
    fun lignes(
        local: List<EntreeHistorique>,
        officiel: List<HistoriqueOfficiel.Entree>,
        libelle: String?,
        enCours: Pair<String, String>? = null,
    ): List<LigneHistorique> {
        // The first local entry is the current title: it is never listed, but its start time and
        // title are used to drop the stream's copy of it below.
        val cleEnCours = local.firstOrNull()  // le courant n'est jamais relisté
        val locaux = local.drop(1).map {
            LigneHistorique(it.artiste, it.titre, it.debut,
                it.pochette, OrigineTitre.TELEPHONE, false)
        }
        // A line is dropped only when its start is within ECART_EN_COURS of the current entry and
        // its title matches ignoring case; artists are not compared, and lines with no start are
        // kept. E.g. current start 1000: a same-titled line at 1090 goes, one at 1130 stays.
        val lignes = FusionHistorique.avecOfficiel(locaux, officiel, libelle)
            .filter { c -> // le 1er délivré par le flux = le titre en cours qu'on montre déjà
                cleEnCours == null || c.debut == null ||
                    !(abs(c.debut - cleEnCours.debut) <= ECART_EN_COURS &&
                        c.titre.equals(cleEnCours.titre, ignoreCase = true))
            }
        // Le 1er délivré par le flux = le titre en cours donné par [enCours] :
        // on ne le relistte pas.
        val cleEnCoursFlux = enCours?.let { (a, t) -> Normalisation.cleTitre(a, t) }
        val premier = lignes.firstOrNull()
        // Only the first merged line is checked against enCours, by normalised artist+title key; a
        // later match stays listed.
        return if (cleEnCoursFlux != null && premier != null &&
            Normalisation.cleTitre(premier.artiste, premier.titre) == cleEnCoursFlux
        ) {
            lignes.drop(1)
        } else {
            lignes
        }
    }

    /**
     * Recherche dans l'écran : requête normalisée comparée à la clé
     * "artiste + titre". La requête vide → inchangé.
     */
    fun filtrer(lignes: List<LigneHistorique>, texte: String): List<LigneHistorique> {
        // A query blank after normalising returns the list unchanged.
        val q = Recherche.normaliser(texte).trim()
        if (q.isEmpty()) return lignes
        return lignes.filter {
            Normalisation.cleTitre(it.artiste, it.titre).contains(q)
        }
    }

    /** Lignes affichées pour [pages] pages chargées. */
    fun affichees(total: Int, pages: Int, taille: Int = PAGE): Int =
        min(total, pages.coerceAtLeast(1) * taille)

    /** Faut-il charger la page suivante ? (déclenchement quand la dernière
        ligne visible approche de la fin de la liste affichée). */
    fun pageSuivante(
        derniereVisible: Int,
        affichees: Int,
        total: Int,
        marge: Int = MARGE,
    ): Boolean = affichees < total && derniereVisible >= affichees - 1 - marge
}
