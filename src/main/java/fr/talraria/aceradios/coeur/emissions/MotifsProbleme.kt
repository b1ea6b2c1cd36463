package fr.talraria.aceradios.coeur.emissions

/**
 * La liste fermée des motifs de signalement (épisode, émission, pochette), une par cible de
 * [CibleProbleme]. `autre` ouvre un champ de texte libre, borné à [TEXTE_MAX].
 */
object MotifsProbleme {
    /** Le code « Autre » : champ de texte libre qui accompagne le motif. */
    const val AUTRE = "autre"

    /** Borne du texte libre. */
    const val TEXTE_MAX = 140

    /**
     * A code is unique only within its own list: "choquant" appears under both episode and
     * emission.
     */
    private val episode = listOf(
        MotifProbleme("ne_se_lit_pas", "Ne se lit pas"),
        MotifProbleme("coupe", "Coupé"),
        MotifProbleme("mauvais_son", "Mauvais son (volume, saturé)"),
        MotifProbleme("mauvais_episode", "Mauvais épisode (pas de cette émission)"),
        MotifProbleme("choquant", "Contenu choquant"),
        MotifProbleme(AUTRE, "Autre"),
    )

    private val emission = listOf(
        MotifProbleme("flux_mort", "Flux mort"),
        MotifProbleme("doublon", "Doublon d'une autre émission"),
        MotifProbleme("mauvaise_categorie", "Mauvaise catégorie ou langue"),
        MotifProbleme("pas_un_podcast", "Pas un podcast"),
        MotifProbleme("choquant", "Contenu choquant"),
        MotifProbleme(AUTRE, "Autre"),
    )

    /**
     * No AUTRE entry here, so a cover report never opens the free-text field.
     */
    private val pochette = listOf(
        MotifProbleme("ne_saffiche_pas", "Ne s'affiche pas"),
        MotifProbleme("mauvaise_image", "Mauvaise image"),
        MotifProbleme("image_choquante", "Image choquante"),
        MotifProbleme("basse_qualite", "Basse qualité"),
    )

    /** Les motifs proposés pour une cible, dans l'ordre d'affichage au menu. */
    fun de(cible: CibleProbleme): List<MotifProbleme> = when (cible) {
        // The when is exhaustive over the enum, so a new CibleProbleme fails to compile until it
        // gets a list.
        CibleProbleme.EPISODE -> episode
        CibleProbleme.EMISSION -> emission
        CibleProbleme.POCHETTE -> pochette
    }

    /** Le motif dont le [code] est donné, ou null s'il n'existe pas pour cette cible. */
    fun trouver(cible: CibleProbleme, code: String?): MotifProbleme? =
        de(cible).find { it.code == code }
}
