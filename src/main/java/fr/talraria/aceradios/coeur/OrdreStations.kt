package fr.talraria.aceradios.coeur

/**
 * Ordre d'affichage des stations du catalogue. Les stations disponibles passent devant
 * les autres, et les favorites devant les autres ; à l'intérieur d'un même groupe,
 * l'ordre du catalogue est conservé (tri stable).
 */
object OrdreStations {

    /**
     * false sorts before true, so availability outranks favourite status.
     */
    fun trier(l: List<Station>, favoris: Set<String>): List<Station> =
        l.sortedWith(compareBy({ !it.disponible }, { it.id !in favoris }))

    /** Favoris rangés dans l'ordre choisi, favoris absents du catalogue écartés. */
    fun favorisOrdonnes(c: Catalogue, ordre: List<String>): List<Station> =
        ordre.distinct().mapNotNull { c.station(it) }

    /**
     * Ordre enregistré limité aux favoris actuels, suivi des favoris qui n'y figurent pas,
     * triés.
     */
    fun ordreFavoris(ordre: List<String>, favoris: Set<String>): List<String> {
        val conserves = ordre.distinct().filter { it in favoris }
        // Ordre [b, x, a, b] with favoris {a, b, c} gives [b, a, c].
        val inconnus = favoris.filter { it !in ordre }.sorted()
        return conserves + inconnus
    }

    /** Favoris rangés selon leur position dans le catalogue, les inconnus à la fin par id. */
    fun ordreSelonCatalogue(c: Catalogue, favoris: Collection<String>): List<String> {
        val index = c.stations.withIndex().associate { it.value.id to it.index }
        // Ids absent from the catalogue take Int.MAX_VALUE, after every station, then sort by id.
        return favoris.distinct().sortedWith(compareBy({ index[it] ?: Int.MAX_VALUE }, { it }))
    }

    /** Favori suivant dans l'ordre choisi ; au-delà du dernier, on revient au premier. */
    fun favoriSuivant(c: Catalogue?, ordre: List<String>, courante: String?): Station? {
        c ?: return null
        val favs = favorisOrdonnes(c, ordre).filter { it.disponible }
        if (favs.isEmpty()) return null
        val i = favs.indexOfFirst { it.id == courante }
        // A current station that is not an available favourite restarts from the first favourite.
        if (i < 0) return favs.first()
        // A lone favourite that is already playing gives null, not itself again.
        if (favs.size == 1) return null
        return favs[(i + 1) % favs.size]
    }
}
