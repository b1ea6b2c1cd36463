package fr.talraria.aceradios.coeur

import kotlin.random.Random

/**
 * Structure de la bibliothèque vue par une auto : des nœuds hiérarchiques et la
 * recherche vocale.
 *
 * Identifiants de nœuds :
 *  - [RACINE], [FAVORIS], [RECENTES], [CHANCE], [REPRENDRE], [GROUPES], [PODCASTS],
 *    [LANCER_PODCASTS], [LANCER_FAVORIS]
 *  - [GROUPE] + code de groupe (ex. "groupe:regions")
 *  - [STATION] + identifiant de station (ex. "station:fip")
 *
 * Les nœuds [estCategorie]=true ouvrent un sous-menu ; les autres désignent un élément à lire.
 */
object Bibliotheque {

    const val RACINE = "racine"
    const val FAVORIS = "favoris"
    const val RECENTES = "recentes"
    const val CHANCE = "chance"
    const val REPRENDRE = "reprendre"
    const val GROUPES = "groupes"
    const val PODCASTS = "podcasts"
    /** Lance l'épisode en cours ou le plus neuf. */
    const val LANCER_PODCASTS = "lancer-podcasts"
    const val LANCER_FAVORIS = "lancer-favoris"
    private const val GROUPE = "groupe:"
    private const val STATION = "station:"

    /** Profondeur de l'historique des « récentes ». */
    const val RECENTES_MAX = 12

    /** Verbes d'appel en tête de requête et mentions de l'application en fin de requête. */
    private val MOTS_VIDES = Regex(
        "^(mets|met|mettre|joue|jouer|lance|lancer|ecoute|ecouter|demarre|play|radio|la radio|la station)\\s+|\\s+(sur|avec|dans)\\s+(radios? ace|radiosace|ace webradio|webradio ace|ace web radio|l application)$",
    )

    fun idStation(id: String) = STATION + id
    fun idGroupe(g: String) = GROUPE + g

    /** Identifiant de station si [id] en est un (ou un id nu par compatibilité), sinon null. */
    fun stationDe(id: String): String? = when {
        // Any id that is not a reserved node id or a group id is taken as a bare station id. A new
        // node constant must be added here, or it will be looked up as a station.
        id.startsWith(STATION) -> id.removePrefix(STATION)
        id.isEmpty() || id == RACINE || id == FAVORIS || id == RECENTES || id == CHANCE ||
            id == REPRENDRE || id == GROUPES || id == LANCER_PODCASTS || id == LANCER_FAVORIS ||
            id == PODCASTS || id.startsWith(GROUPE) -> null
        else -> id
    }

    fun racine() = Noeud(RACINE, "acé webRadio", jouable = false, navigable = true)

    /** Raccourcit [t] à [max] caractères, points de suspension compris. */
    fun court(t: String, max: Int = 40) = if (t.length <= max) t else t.take(max - 1).trimEnd() + "…"

    /** Stations non muettes du catalogue. */
    private fun ecoutables(c: Catalogue): List<Station> = c.stations.filter { !it.muette }

    /** Station sous sa forme d'élément lisible, le badge « Nouveau » s'il y a lieu. */
    private fun noeud(s: Station, c: Catalogue, nouvelles: Set<String> = emptySet()) =
        Noeud(
            id = idStation(s.id),
            titre = court(s.nom),
            sousTitre = court(
                s.explication ?: ((if (s.id in nouvelles) "Nouveau · " else "") + c.libelleGroupe(s.groupe)),
            ),
            jouable = s.disponible,
            navigable = false,
            image = s.logo,
        )

    /**
     * Enfants d'un nœud. [favoris] et [recentes] viennent du stockage local. Les
     * favoris sont rangés par nom puis selon l'ordre des stations ; dans un groupe,
     * les radios en direct passent d'abord.
     */
    fun enfants(
        parent: String,
        c: Catalogue?,
        favoris: Set<String>,
        recentes: List<String>,
        reprendre: Station? = null,
        absentes: List<Pair<String, String>> = emptyList(), // (id, nom) des favoris/récentes non disponibles
        nouvelles: Set<String> = emptySet(), // stations marquées « Nouveau »
        // Nœuds des émissions, listés sous PODCASTS.
        emissions: List<Noeud> = emptyList(),
    ): List<Noeud> {
        // Without a catalogue every parent, root included, has no children.
        if (c == null) return emptyList()
        return when (parent) {
            // listOfNotNull drops the buttons whose takeIf failed. The list order is the display
            // order.
            RACINE -> listOfNotNull(
                // Deux gros boutons de tête : on ne navigue pas, on lance.
                Noeud(LANCER_PODCASTS, "▶ Mes podcasts", "Reprendre l'épisode en cours ou le neuf", jouable = true, navigable = false).takeIf { emissions.isNotEmpty() },
                Noeud(LANCER_FAVORIS, "▶ Mes favoris radios", "Le dernier favori écouté", jouable = true, navigable = false)
                    .takeIf { ecoutables(c).any { s -> s.id in favoris && s.disponible } },
                reprendre?.let { Noeud(REPRENDRE, court("Reprendre : ${it.nom}"), court(c.libelleGroupe(it.groupe)), image = it.logo, jouable = true, navigable = false) },
                Noeud(FAVORIS, "Favoris", jouable = false, navigable = true),
                // Le nœud des podcasts n'apparaît que s'il y a des émissions.
                Noeud(PODCASTS, "Mes podcasts", jouable = false, navigable = true).takeIf { emissions.isNotEmpty() },
                Noeud(RECENTES, "Récentes", jouable = false, navigable = true),
                Noeud(CHANCE, "J'ai de la chance", "Une radio au hasard", jouable = true, navigable = false),
                Noeud(GROUPES, "Groupes", jouable = false, navigable = true),
            )
            PODCASTS -> listOfNotNull(
                Noeud(LANCER_PODCASTS, "▶ Mes podcasts", "Reprendre l'épisode en cours ou le neuf", jouable = true, navigable = false)
                    .takeIf { emissions.isNotEmpty() },
            ) + emissions
            // The launch button only appears if at least one favourite is both not muted and
            // available.
            FAVORIS -> (
                listOfNotNull(
                    Noeud(LANCER_FAVORIS, "▶ Mes favoris radios", "Le dernier favori écouté", jouable = true, navigable = false)
                        .takeIf { ecoutables(c).any { s -> s.id in favoris && s.disponible } },
                ) +
                ecoutables(c).asSequence().filter { it.id in favoris }
                    .sortedBy { Recherche.normaliser(it.nom) }.let { OrdreStations.trier(it.toList(), favoris) }
                    .map { noeud(it, c, nouvelles) }.toList()
            ) +
                // Favoris indisponibles, affichés sans lecture possible.
                absentes.filter { it.first in favoris }.map { absente(it) }
            // Keeps the stored recents order. Absent stations that are favourites are left out
            // here because they are listed under FAVORIS.
            RECENTES ->
                OrdreStations.trier(recentes.mapNotNull { c.station(it) }.filter { !it.muette }, favoris)
                    .map { noeud(it, c, nouvelles) } +
                    absentes.filter { it.first in recentes && it.first !in favoris }.map { absente(it) }
            // Groups with no non-muted station are hidden. The count includes unavailable
            // stations.
            GROUPES -> c.groupes.mapNotNull { (code, libelle) ->
                val n = ecoutables(c).count { it.groupe == code }
                if (n == 0) null else Noeud(idGroupe(code), court(libelle), "$n radios", jouable = false, navigable = true)
            }
            else -> if (parent.startsWith(GROUPE)) {
                val code = parent.removePrefix(GROUPE)
                // Directs en tête, puis par nom, avant l'ordre personnalisé.
                OrdreStations.trier(
                    ecoutables(c).filter { it.groupe == code }
                        .sortedWith(compareBy({ !it.estDirect }, { Recherche.normaliser(it.nom) })),
                    favoris,
                ).map { noeud(it, c, nouvelles) }
            } else emptyList()
        }
    }

    /**
     * Keeps the station id so stationDe still recognises it, but it can never be played.
     */
    private fun absente(p: Pair<String, String>) =
        Noeud(idStation(p.first), court(p.second), "plus disponible", jouable = false, navigable = false)

    /**
     * Tranche [page] (à partir de 0) de [liste], par pages de [taille] éléments.
     * Une taille nulle ou négative, ou une page négative, rend la liste entière ;
     * une page au-delà de la fin donne une liste vide.
     */
    fun <T> page(liste: List<T>, page: Int, taille: Int): List<T> {
        if (taille <= 0 || page < 0) return liste
        // Multiplying in Long keeps a large page number from wrapping to a negative start that
        // would pass the next check. For example, page 3 with size 10 gives a start of 30.
        val debut = page.toLong() * taille
        if (debut >= liste.size) return emptyList()
        return liste.subList(debut.toInt(), minOf(liste.size, (debut + taille).toInt()))
    }

    /** Nœud d'un id (mêmes libellés que [enfants], pour l'affichage direct d'un média). */
    fun element(id: String, c: Catalogue?): Noeud? {
        // The launch ids are resolved before stationDe, which returns null for them. Other
        // category ids give null.
        if (id == RACINE) return racine()
        if (id == LANCER_PODCASTS) return Noeud(id, "▶ Mes podcasts", jouable = true, navigable = false)
        if (id == LANCER_FAVORIS) return Noeud(id, "▶ Mes favoris radios", jouable = true, navigable = false)
        val sid = stationDe(id) ?: return null
        val s = c?.station(sid) ?: return null
        return noeud(s, c)
    }

    /**
     * Normalise une requête vocale (casse et accents ignorés), puis retire les
     * verbes d'appel en tête (« mets », « joue la radio »…) et les mentions de
     * l'application en fin de requête (« sur ace webradio »…).
     */
    fun nettoyerRequete(q: String): String {
        var r = Recherche.normaliser(q)
        // Plusieurs passes pour les appels enchaînés (« mets la radio … »).
        repeat(3) { r = MOTS_VIDES.replace(r, "").trim() }
        return r
    }

    /** Requêtes vocales (normalisées) qui désignent une liste personnelle plutôt qu'un nom de radio. */
    fun entreeVocale(requete: String): String? = when (
        nettoyerRequete(requete)
            .removePrefix("mes ")
            .removePrefix("mon ")
            .trim()
    ) {
        "favori", "favoris", "radios favorites", "favoris radios", "favoris radio" -> LANCER_FAVORIS
        "podcast", "podcasts", "emission", "emissions" -> LANCER_PODCASTS
        else -> null
    }

    /**
     * Recherche vocale floue (requête passée par [nettoyerRequete]). Les
     * correspondances exactes et disponibles d'abord, les autres ensuite.
     */
    fun chercher(
        c: Catalogue?,
        requete: String,
        max: Int = 20,
        diffusions: Map<String, Diffusion> = emptyMap(),
        favoris: Set<String> = emptySet(),
    ): List<Station> {
        c ?: return emptyList()
        // A query made only of filler words ends up empty and returns nothing instead of matching
        // every station.
        val n = nettoyerRequete(requete).ifEmpty { return emptyList() }
        val matches = RecherchePaliers.classer(ecoutables(c), c, n, diffusions, favoris)
        // Exact, available matches move to the front. The rest keep the order set by
        // RecherchePaliers.classer.
        val clairs = matches.filter { it.palier == Palier.EXACT && it.station.disponible }
        val floues = matches.filter { it !in clairs }
        return (clairs + floues).take(max).map { it.station }
    }

    /** Tirage au sort : un favori disponible si possible, sinon n'importe quelle diffusable. */
    fun auHasard(c: Catalogue?, favoris: Set<String>, hasard: Random = Random.Default): Station? {
        c ?: return null
        val ecoutables = ecoutables(c)
        val disponibles = ecoutables.filter { it.disponible }
        // Falls back to all available stations when no favourite is available. If nothing is
        // available at all, the pool is empty and the result is null.
        val vivier = disponibles.filter { it.id in favoris }.ifEmpty { disponibles }
        return vivier.takeIf { it.isNotEmpty() }?.random(hasard)
    }

    /**
     * Station suivante dans le groupe de la station en cours, en boucle. Null pour
     * une station hors catalogue ou un groupe de moins de deux stations jouables.
     */
    fun suivante(c: Catalogue?, stationId: String): Station? {
        c ?: return null
        val s = c.station(stationId) ?: return null
        // This reuses the group menu ordering with no favourites or recents. Unavailable stations
        // are dropped, so they are never chosen as the next one.
        val ids = enfants(idGroupe(s.groupe), c, emptySet(), emptyList())
            .filter { it.jouable }
            .mapNotNull { stationDe(it.id) }
        if (ids.size < 2) return null
        val idx = ids.indexOf(s.id)
        // If the station is missing from the playable list, idx is -1 and playback restarts at the
        // first station. mod never goes negative, so with 3 ids idx 2 wraps to 0.
        return c.station(ids[(idx + 1).mod(ids.size)])
    }

    /** Ajoute en tête des récentes en évitant les doublons ([RECENTES_MAX] au plus). */
    fun noterRecente(recentes: List<String>, id: String): List<String> =
        (listOf(id) + recentes.filter { it != id }).take(RECENTES_MAX)
}
