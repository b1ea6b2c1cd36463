package fr.talraria.aceradios.coeur.emissions

// Regroupement des émissions du catalogue par genre, pour les tuiles de thèmes.
object ThemesEmissions {
    // Genre attribué aux émissions sans genre renseigné ; sa tuile passe après les autres genres.
    const val AUTRES = "autres"

    // Genres placés en tête de liste, dans cet ordre.
    val EN_PREMIER: List<String> = listOf("journal", "info")

    // Nombre d'images retenues par thème.
    const val VISUELS = 3

    // Thèmes des émissions non suivies, triés : genres prioritaires, « autres » en dernier,
    // puis nombre d'émissions décroissant, puis libellé.
    fun themes(c: CatalogueEmissions, suivies: Set<String> = emptySet()): List<Theme> {
        // Normalised, blanks dropped and deduplicated, so an emission counts once per genre; with
        // none left it goes under AUTRES.
        val parGenre = LinkedHashMap<String, MutableList<Emission>>()
        for (e in c.emissions) {
            if (e.id in suivies) continue
            val genres = e.genres.map { ClasseurEpisodes.normaliser(it) }
                .filter { it.isNotEmpty() }.distinct()
                .ifEmpty { listOf(AUTRES) }
            // An emission with several genres is counted in each of their themes.
            for (g in genres) parGenre.getOrPut(g) { mutableListOf() }.add(e)
        }
        return parGenre.map { (genre, eps) ->
            Theme(genre, LibellesGenres.libelle(genre), eps.size,
                eps.sortedWith(compareBy({ it.rang ?: Int.MAX_VALUE },
                    { ClasseurEpisodes.normaliser(it.nom) })).mapNotNull { it.image }.distinct().take(VISUELS))
        }.sortedWith(compareBy<Theme>({ EN_PREMIER.indexOf(it.genre).let { i -> if (i < 0) EN_PREMIER.size else i } },
            { it.genre == AUTRES })
            .thenByDescending { it.nombre }.thenBy { ClasseurEpisodes.normaliser(it.libelle) })
    }

    // Même critère que pour les thèmes (normalisation incluse) : « autres » regroupe exactement
    // les émissions sans genre.
    fun appartient(e: Emission, genre: String): Boolean {
        val cle = ClasseurEpisodes.normaliser(genre)
        val mes = e.genres.map { ClasseurEpisodes.normaliser(it) }.filter { it.isNotEmpty() }
        return if (cle == AUTRES) mes.isEmpty() else cle in mes
    }
}
