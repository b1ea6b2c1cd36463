package fr.talraria.aceradios.coeur.emissions

/**
 * « Plus tard » : libellés, en pur Kotlin (JVM). Le format de la position
 * vient de [FicheEmission.position].
 */
object LibellesPlusTard {

    /** Le bouton « Plus tard ». */
    const val BOUTON = "Plus tard"

    /** La description du bouton (contentDescription, info-bulle). */
    const val DESCRIPTION =
        "Plus tard : passer à l'épisode suivant et revenir à celui-ci ensuite, sans le marquer écouté"

    /** L'épisode a été marqué écouté. */
    const val MARQUE_ECOUTE = "Épisode marqué écouté"

    /** Le message après un report ; « épisode » si le titre est vide. */
    fun reporte(titre: String): String {
        val quoi = titre.ifBlank { "épisode" }
        return "Reporté : $quoi · il reviendra après le suivant"
    }

    /** Le libellé Annuler. */
    const val ANNULER = "↶ Annuler"

    /**
     * Le libellé de lecture d'un reporté : « au début » sous 5 secondes, sinon
     * la position via [FicheEmission.position].
     */
    fun position(positionMs: Long): String =
        if (positionMs < 5_000) "au début" else FicheEmission.position(positionMs)

    // — Section « Reportés » (liste d'une émission) —

    /** Le titre de la section. */
    const val SECTION = "Reportés"

    /** Son explication, sous le titre. */
    const val SECTION_AIDE = "Ils reviennent, le plus ancien d'abord, à la fin de l'épisode suivant, à leur position."
}
