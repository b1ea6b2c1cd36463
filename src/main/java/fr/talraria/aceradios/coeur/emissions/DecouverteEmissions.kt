package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.OrdreAleatoire

object DecouverteEmissions {

    /** Nombre d'émissions par page. */
    const val PAGE = 60

    /**
     * Émissions du catalogue filtrées par genre et station. Avec une requête d'au moins 2 caractères
     * normalisés, l'ordre de la recherche est gardé ; avec une graine et un genre, l'ordre est mélangé ;
     * sinon, tri par rang croissant puis par nom.
     */
    fun liste(
        c: CatalogueEmissions,
        recherche: String = "",
        genre: String? = null,
        station: String? = null,
        nomStation: (String) -> String? = { null },
        graine: Long? = null,
    ): List<Emission> {
        // Spaces are removed before counting, so "a b" counts as two characters and keeps the
        // search order, while a single character falls back to rank order.
        val avecRequete = RechercheEmissions.normaliser(recherche).replace(" ", "").length >= 2
        val resultats = EmissionsDeDepart.chercher(c, recherche, nomStation).asSequence()
            .filter { genre == null || ThemesEmissions.appartient(it, genre) }
            .filter { station == null || it.station == station }
        // The genre and station filters still apply here; only the ordering comes from the search.
        if (avecRequete) return resultats.toList()
        // Shuffling needs both a seed and a genre; a seed alone falls through to rank order.
        if (graine != null && genre != null) {
            val base = resultats.toList()
            return OrdreAleatoire.melanger(base, graine) { it.id }
        }
        // A missing rank becomes Int.MAX_VALUE, so unranked emissions come after ranked ones;
        // equal ranks are ordered by normalized name.
        return resultats.sortedWith(
            compareBy<Emission> { it.rang ?: Int.MAX_VALUE }.thenBy { ClasseurEpisodes.normaliser(it.nom) },
        ).toList()
    }

    /** Marque chaque émission comme suivie ou non. */
    fun marquer(liste: List<Emission>, suivies: Set<String>): List<EmissionProposee> =
        liste.map { EmissionProposee(it, it.id in suivies) }

    /**
     * Genres des émissions non suivies, avec leur nombre, triés par fréquence puis nom,
     * tronqués à [max].
     */
    fun genres(c: CatalogueEmissions, suivies: Set<String> = emptySet(), max: Int = 24): List<GenreCompte> =
        c.emissions.filter { it.id !in suivies }
            .flatMap { e -> e.genres.map { it.trim() }.filter { it.isNotEmpty() }.distinct() }
            .groupingBy { it }.eachCount()
            .map { (genre, nombre) -> GenreCompte(genre, nombre) }
            .sortedWith(compareByDescending<GenreCompte> { it.nombre }.thenBy { ClasseurEpisodes.normaliser(it.genre) })
            .take(max)

    /** Stations des émissions non suivies dont le nom est connu, triées par nom. */
    fun stations(
        c: CatalogueEmissions,
        suivies: Set<String>,
        nomStation: (String) -> String?,
    ): List<StationCompte> =
        c.emissions.filter { it.id !in suivies }
            .mapNotNull { e -> e.station?.let { code -> nomStation(code)?.let { code to it } } }
            .groupBy({ it.first }, { it.second })
            .map { (code, noms) -> StationCompte(code, noms.first(), noms.size) }
            .sortedBy { ClasseurEpisodes.normaliser(it.nom) }

    /** Garde les [pages] premières pages de [liste] (au moins une). */
    fun page(liste: List<Emission>, pages: Int): List<Emission> =
        liste.take(pages.coerceAtLeast(1) * PAGE)
}
