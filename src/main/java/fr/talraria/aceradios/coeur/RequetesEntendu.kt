package fr.talraria.aceradios.coeur

/**
 * Les requêtes SQL de l'écran « Titres entendus » : la LISTE ([PAGE_TITRES], une ligne par morceau, paginée) et
 * son COMPTEUR ([COMPTE_TITRES]), plus les stations ([STATIONS]). S'y ajoute l'assemblage des lignes lues en
 * titres et stations affichables.
 */
object RequetesEntendu {

    /** Un titre entendu de la page, tel que le lit [PAGE_TITRES]. */
    data class Ligne(
        val cle: String, val artiste: String, val titre: String, val pochette: String?,
        val dernier: Long, val passages: Int, val stations: String?,
    )

    /** Le critère commun aux deux requêtes ci-dessous. */
    private const val OU = "WHERE debut >= :depuis AND (:station = '' OR station = :station) AND titre != '' " +
        "AND cle LIKE :motif ESCAPE '\\' AND (:aimes = 0 OR cle IN (:cles))"

    /**
     * Les titres entendus depuis `:depuis`, filtrés (station, motif sur `cle`, aimés) et groupés par `cle`
     * (une ligne = un titre), triés selon `:tri` (passages, artiste ou titre, puis le plus récent), une page
     * à la fois (`:limite`, `:decalage`).
     */
    const val PAGE_TITRES = "SELECT cle, artiste, titre, pochette, MAX(debut) AS dernier, " +
        "COUNT(*) AS passages, GROUP_CONCAT(station) AS stations FROM titres " +
        "$OU GROUP BY cle " +
        "ORDER BY CASE WHEN :tri = 'PASSAGES' THEN COUNT(*) END DESC, CASE WHEN :tri = 'ARTISTE' THEN cle END, " +
        "CASE WHEN :tri = 'TITRE' THEN substr(cle, instr(cle, '|') + 1) END, dernier DESC, cle " +
        "LIMIT :limite OFFSET :decalage"

    /** La taille d'une page de [PAGE_TITRES]. */
    const val PAGE = 50

    /** Le nombre de titres distincts répondant aux mêmes filtres que [PAGE_TITRES]. */
    const val COMPTE_TITRES = "SELECT COUNT(DISTINCT cle) FROM titres $OU"

    /** Les stations écoutées depuis `:depuis`, avec leur nombre de titres distincts (ids bruts). */
    const val STATIONS = "SELECT station, COUNT(DISTINCT cle) AS titres FROM titres " +
        "WHERE debut >= :depuis AND titre != '' GROUP BY station"

    /** Les lignes de la page en titres, fusionnées quand elles donnent la même clé normalisée. */
    fun assembler(l: List<Ligne>): List<TitresEntendus.Titre> {
        // The insertion order keeps the SQL sort, and a merged title stays where its first row
        // was.
        val parCle = LinkedHashMap<String, TitresEntendus.Titre>()
        for (ligne in l) {
            // SQL groups by the raw cle, so several rows can give this same normalized key and
            // merge here.
            val cle = Normalisation.cleAime(ligne.artiste, ligne.titre)
            // Le GROUP_CONCAT répète la station à chaque passage : on compte pour mettre la plus entendue en tête.
            val decomptes = mutableMapOf<String, Int>()
            (ligne.stations ?: "").split(',').filter { it.isNotEmpty() }
                .forEach { decomptes.merge(it, 1, Int::plus) }
            // Stations go by descending count, and ties keep first-seen order: "a,b,a" gives a=2,
            // b=1, so [a, b].
            val titre = TitresEntendus.Titre(cle, ligne.artiste, ligne.titre, ligne.passages, ligne.dernier,
                decomptes.entries.sortedByDescending { it.value }.map { it.key }, ligne.pochette)
            val deja = parCle[cle]
            // Passages add up, the latest time wins, stations keep the first row's order without
            // duplicates, and the first non-null cover is kept.
            parCle[cle] = if (deja != null) {
                deja.copy(
                    passages = deja.passages + titre.passages,
                    dernier = maxOf(deja.dernier, titre.dernier),
                    stations = (deja.stations + titre.stations).distinct(),
                    pochette = deja.pochette ?: titre.pochette,
                )
            } else {
                titre
            }
        }
        // Only rows of this list merge, so a page can hold fewer than PAGE titles, and the same
        // key on another page stays a separate title.
        return parCle.values.toList()
    }

    /** Assemble la liste d'affichage : les stations, leur compte de titres, favorites d'abord, alphabétique en appoint. */
    fun stations(l: List<Pair<String, Int>>, favoris: Set<String>, nom: (String) -> String): List<TitresEntendus.Station> =
        l.map { (id, titres) -> TitresEntendus.Station(id, titres, id in favoris) }
            .sortedWith(compareByDescending<TitresEntendus.Station> { it.favori }
                .thenByDescending { it.titres }
                .thenBy { Recherche.normaliser(nom(it.id)) })
}
