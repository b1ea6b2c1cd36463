package fr.talraria.aceradios.coeur

/**
 * Filtrage des stations du catalogue : par groupe, par type (directs / webradios), par le
 * filtre « muettes » et par la recherche saisie.
 */
object Filtrage {

    /** Garde-fou d'affichage : un groupe est choisi ou on a saisi au moins 2 lettres. */
    fun afficher(f: Filtres): Boolean =
        f.groupe != "aucun" ||
            Recherche.normaliser(f.recherche).replace(" ", "").length >= 2

    /** Le filtre « muettes », le type de station et la recherche. */
    private fun passeAutres(s: Station, catalogue: Catalogue, f: Filtres): Boolean =
        (!f.sansMuettes || !s.muette) &&
            when (f.type) {
                TypeFiltre.TOUS -> true
                TypeFiltre.DIRECTS -> s.estDirect
                TypeFiltre.WEBRADIOS -> !s.estDirect
            } &&
            Recherche.correspond(s, catalogue.libelleGroupe(s.groupe), f.recherche)

    /** Appartenance de la station au groupe choisi. */
    private fun passeGroupe(
        s: Station,
        g: String,
        favoris: Set<String>,
        recentes: List<String>,
    ): Boolean = when (g) {
        "favoris" -> s.id in favoris
        "recentes" -> s.id in recentes
        "tout" -> true
        "aucun" -> true
        "communautaire" -> s.communautaire
        else -> s.groupe == g
    }

    /** La liste classée par palier, pour le mode résultats. Vide si la recherche ne contient
     * aucun mot ou s'il n'y a rien à afficher. */
    fun trouver(
        c: Catalogue,
        f: Filtres,
        favoris: Set<String>,
        recentes: List<String>,
        diffusions: Map<String, Diffusion>,
    ): List<Trouvee> {
        // A search with no words yields nothing here, even when a group is chosen; the plain list
        // comes from appliquer instead.
        if (Recherche.mots(f.recherche).isEmpty() || !afficher(f)) return emptyList()
        // Stations du groupe qui passent les autres filtres, recherche neutralisée :
        // la recherche est transmise au classement par palier.
        val dansGroupe =
            c.stations.filter { passeGroupe(it, f.groupe, favoris, recentes) &&
                passeAutres(it, c, f.copy(recherche = "")) }
        // Rang de fraîcheur : plus la station est tôt dans `recentes`, plus son rang est grand.
        val modeRangs = mutableMapOf<String, Int>()
        // Earlier entries rank higher: for [a, b, c], a gets 3, b 2, c 1. A duplicated id keeps
        // the rank of its last position.
        recentes.forEachIndexed { i, id -> modeRangs[id] = recentes.size - i }
        return RecherchePaliers.classer(dansGroupe, c, f.recherche, diffusions, favoris, modeRangs)
    }

    /** Stations retenues : le groupe, le type, le filtre « muettes » et la recherche. */
    fun appliquer(
        c: Catalogue,
        f: Filtres,
        favoris: Set<String>,
        recentes: List<String> = emptyList(),
        graine: Long? = null,
    ): List<Station> {
        if (!afficher(f)) return emptyList()
        var resultat = c.stations.filter {
            passeGroupe(it, f.groupe, favoris, recentes) && passeAutres(it, c, f)
        }
        // Le groupe « Récemment écoutées » suit l'ordre de la liste `recentes`.
        if (f.groupe == "recentes") {
            // indexOf never returns -1 here, because the "recentes" group only keeps ids listed in
            // recentes.
            resultat = resultat.sortedBy { recentes.indexOf(it.id) }
        } else {
            // Ordre aléatoire selon la graine, hors favoris et hors recherche.
            if (graine != null && f.groupe != "favoris" && Recherche.mots(f.recherche).isEmpty()) {
                resultat = OrdreAleatoire.melanger(resultat, graine) { it.id }
            }
        }
        // Applied last, on top of the recent or shuffled order.
        return OrdreStations.trier(resultat, favoris)
    }

    /**
     * Groupes proposés avec leurs effectifs, comptés parmi les stations qui passent les
     * autres filtres. Le groupe communautaire n'apparaît que si le catalogue contient au
     * moins une station communautaire.
     */
    fun groupes(
        c: Catalogue,
        f: Filtres,
        favoris: Set<String>,
        recentes: List<String> = emptyList(),
    ): List<EntreeGroupe> {
        // Counts ignore the chosen group, so each entry shows what picking that group would list.
        // The search and the "muettes" filter still apply.
        val candidates = c.stations.filter { passeAutres(it, c, f) }
        return buildList {
            // Favourites or recent ids missing from the catalogue are not counted.
            add(EntreeGroupe("favoris", "Favoris", candidates.count { it.id in favoris }))
            add(EntreeGroupe("recentes", "Récemment écoutées", candidates.count { it.id in recentes }))
            add(EntreeGroupe("tout", "Toutes les stations", candidates.size))
            // Les groupes du catalogue, dans leur ordre.
            for ((id, libelle) in c.groupes) {
                val effectif = candidates.count { it.groupe == id }
                add(EntreeGroupe(id, libelle, effectif))
            }
            // Presence is checked on the whole catalogue, so the entry can show 0 when the other
            // filters hide every community station.
            if (c.stations.any { it.communautaire }) {
                add(EntreeGroupe("communautaire", "Radio Browser (communautaire)", candidates.count { it.communautaire }))
            }
        }
    }

    /**
     * Nombre de stations muettes que la case « muettes » masque dans la sélection.
     */
    fun nombreMuettesMasquees(
        c: Catalogue,
        f: Filtres,
        favoris: Set<String>,
        recentes: List<String> = emptyList(),
    ): Int =
        if (!f.sansMuettes) 0
        else appliquer(c, f.copy(sansMuettes = false), favoris, recentes).count { it.muette }
}
