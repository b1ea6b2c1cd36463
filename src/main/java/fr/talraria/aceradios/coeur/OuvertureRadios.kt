package fr.talraria.aceradios.coeur

/**
 * Règles de l'écran « Radios », testables sans Android.
 */
object OuvertureRadios {

    /**
     * Filtres appliqués à l'ouverture d'un écran : le groupe demandé, à défaut le groupe
     * actuel ; « aucun » devient « tout ».
     */
    fun filtres(f: Filtres, groupe: String? = null): Filtres {
        val g = groupe ?: f.groupe
        // An explicit "aucun" request is also turned into "tout", so only the home screen keeps
        // it.
        return f.copy(groupe = if (g == "aucun") "tout" else g)
    }

    /** À l'accueil, le groupe vaut toujours « aucun ». */
    fun pourAccueil(f: Filtres): Filtres =
        if (f.groupe != "aucun") f.copy(groupe = "aucun") else f

    /** Libellé du filtre : « aucun » s'affiche « tout ». */
    fun groupeAffiche(f: Filtres): String =
        if (f.groupe == "aucun") "tout" else f.groupe

    /** Groupes proposés à l'utilisateur, sans `icecast-complet`. */
    fun groupesProposes(groupes: List<EntreeGroupe>): List<EntreeGroupe> =
        groupes.filterNot { it.cle == "icecast-complet" }
}
