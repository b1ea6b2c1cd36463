package fr.talraria.aceradios.coeur.emissions

/** Filtres appliqués aux épisodes : types retenus, durées minimale et maximale
 *  (en secondes), mots exclus ou exigés dans le titre. */
data class ReglesEpisodes(
    val types: List<String> = emptyList(),
    val dureeMinS: Long = 0L,
    val dureeMaxS: Long? = null,
    val titreExclut: List<String> = emptyList(),
    val titreExige: List<String> = emptyList(),
)
