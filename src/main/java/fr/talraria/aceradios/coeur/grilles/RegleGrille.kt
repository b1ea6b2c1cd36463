package fr.talraria.aceradios.coeur.grilles

/**
 * Règle de lecture d'une grille de programmes.
 *
 * Avec la lecture "appareil" et une `url` renseignée, la grille est lue par l'appareil.
 */
data class RegleGrille(
    val nom: String,
    val libelle: String,
    val lecture: String,
    val nature: String?,
    val lien: String?,
    val url: String? = null,
    val extraction: String? = null,
    val profondeur: String = "jour",
    // Hôtes autorisés pour les images.
    val hotesImages: List<String> = emptyList(),
    val sansLien: Boolean = false
) {
    /**
     * Exact, case-sensitive match on lecture; any non-null url counts, as its content is not
     * checked.
     */
    val parAppareil: Boolean get() = lecture == "appareil" && url != null
}
