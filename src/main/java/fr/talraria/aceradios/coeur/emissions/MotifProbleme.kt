package fr.talraria.aceradios.coeur.emissions

/**
 * Une entrée du menu de signalement : [code] identifie le motif, [libelle] est le texte
 * affiché. Tenir les deux ensemble garde la liste auditable d'un coup d'œil.
 */
data class MotifProbleme(val code: String, val libelle: String) {
    /** L'entrée « Autre » ouvre un champ de texte libre : seule entrée qui en porte un. */
    val autre get() = code == MotifsProbleme.AUTRE
}
