package fr.talraria.aceradios.coeur.grilles

import fr.talraria.aceradios.coeur.Recherche

/**
 * État de l’émission en cours sur une station et instant de la prochaine réévaluation.
 */
object EmissionEnCours {

    /** Attente maximale (s) avant la prochaine réévaluation. */
    const val ATTENTE_MAX = 3600L

    /** Durée (s) pendant laquelle un titre sans fin connue est tenu pour en cours. */
    const val TITRE_SANS_FIN = 900L

    /**
     * Le titre montré est-il encore en cours ? Avec une fin connue, l’horloge tranche ; sans elle,
     * le titre vaut pendant [TITRE_SANS_FIN] secondes après sa réception.
     */
    fun titreEnCours(fin: Long?, recuLe: Long, maintenant: Long): Boolean =
        if (fin != null) maintenant < fin else maintenant - recuLe < TITRE_SANS_FIN

    /**
     * Le titre montré est-il le nom de l’émission ? Vrai si le titre, ou à défaut l’artiste,
     * est égal au titre de l’émission après normalisation.
     */
    fun titreEstEmission(artiste: String, titre: String, d: Diffusion?): Boolean {
        if (d == null) return false
        val t = Recherche.normaliser(titre)
        // An empty normalised title never matches. The artist is only compared once the title is
        // non-empty.
        return t.isNotEmpty() && (
            t == Recherche.normaliser(d.titre) ||
                Recherche.normaliser(artiste) == Recherche.normaliser(d.titre))
    }

    /**
     * Secondes écoulées depuis la fin du dernier titre, à défaut depuis le début de l’écoute ;
     * null si aucun des deux n’est connu. Jamais négatif.
     */
    fun depuisTitre(finDernierTitre: Long?, debutEcoute: Long?, maintenant: Long): Long? =
        (finDernierTitre ?: debutEcoute)?.let { (maintenant - it).coerceAtLeast(0) }

    /**
     * État complet de l’émission d’une station à l’instant [maintenant].
     *
     * Seules les natures « parlee » et « mixte » suivent la grille. La prochaine réévaluation est
     * la plus proche échéance future parmi la fin de l’émission en cours (ou le début de la
     * suivante du jour), [finTitre] pour un titre musical et la fin de l’attente sans titre
     * sur une antenne mixte ; elle est bornée à [ATTENTE_MAX].
     */
    fun etat(
        nature: String?,
        semaine: Map<String, JourType>?,
        titreMusical: Boolean,
        depuisTitreS: Long?,
        finTitre: Long?,
        maintenant: Long,
        table: TableGrilles = GrillesProgrammes.TABLE,
    ): EtatEmission {
        val affichage = AffichageGrille.affichage(nature, titreMusical, depuisTitreS, table)
        val engagement = nature == "parlee" || nature == "mixte"
        // Any other nature, null included, yields no diffusion and no re-evaluation time.
        if (!engagement) return EtatEmission(null, affichage, null)

        val courante = SemaineType.enCours(semaine, maintenant)
        // Sans émission en cours : début de la prochaine émission du jour.
        val reveil: Long? =
            if (courante == null) SemaineType.grilleDuJour(semaine, maintenant).firstOrNull { it.debut > maintenant }?.debut
            else null
        // The end of a non-musical title is not a deadline.
        val heureDuTitre: Long? =
            if (titreMusical && finTitre != null) finTitre else null
        val limiteFuite: Long? =
            if (nature == "mixte" && !titreMusical && !affichage.parlee && depuisTitreS != null)
                // For example, with absenceTitresS = 600 and depuisTitreS = 240, the deadline is
                // now + 360. If depuisTitreS already exceeds the limit, the result lies in the
                // past.
                maintenant + (table.absenceTitresS - depuisTitreS)
            else null
        val ciBrut =
            listOf(courante?.fin, reveil, heureDuTitre, limiteFuite)
                .filterNotNull().filter { it > maintenant }
                .minOrNull() ?: (maintenant + ATTENTE_MAX)
        // The cap also applies when the soonest deadline lies beyond the limit. For example, an
        // emission ending five hours from now still gets a re-evaluation after 3600 s.
        val ciQuand = minOf(ciBrut, maintenant + ATTENTE_MAX)
        return EtatEmission(courante, affichage, ciQuand)
    }
}
