package fr.talraria.aceradios.coeur

/** Mise en cohérence et libellés des diffusions par station. */
object SourcesDiffusion {
    const val INCONNUE = "Station inconnue"
    const val RECONNAISSANCE = "reconnaissance"
    const val ANNUAIRE = "xiph-"

    /**
     * Complète les stations par une entrée anonyme pour atteindre le total, et déduit un passage
     * récent de la dernière (ou première) diffusion s'il n'y en a aucun.
     */
    fun coherentes(d: Diffusions): Diffusions {
        // A zero or negative total empties stations and recent passes.
        if (d.nombre <= 0) return d.copy(nombre = 0, stations = emptyList(), recentes = emptyList())
        val stations = d.stations
            .filter { it.nombre > 0 }
            .toMutableList()
        // Total 10 with stations 4 and 3 adds an anonymous entry of 3. A surplus above the total
        // adds nothing.
        val autres = d.nombre - stations.sumOf { it.nombre }
        if (autres > 0) {
            stations += StationDiffusions("", autres, d.derniere, "", "", "")
        }
        val recentes = d.recentes.ifEmpty {
            listOfNotNull(
                (d.derniere ?: d.premiere)?.let {
                    // Uses the first station after filtering, or an empty id if there is none.
                    PassageDiffusion(stations.firstOrNull()?.station.orEmpty(), it)
                },
            )
        }
        return d.copy(stations = stations, recentes = recentes)
    }

    fun station(catalogue: Catalogue?, id: String): Station? {
        if (catalogue == null || id.isEmpty()) return null
        return catalogue.station(id)
            ?: catalogue.station(AliasStations.resoudre(catalogue.alias, id))
    }

    /** Résout l'id de station en libellé affiché. */
    fun libelle(station: String, methode: String?, nomSite: String?, catalogue: Catalogue?): String {
        // A blank site name, or one equal to the id, falls back to the catalogue name.
        val nom = nomSite?.takeIf { it.isNotBlank() && it != station }
            ?: station(catalogue, station)?.nom
        val base = when {
            // Directory ids keep their prefix label even when a name resolves.
            station.startsWith(ANNUAIRE) -> "Annuaire Icecast : ${nom ?: station}"
            nom != null -> nom
            station.isEmpty() -> INCONNUE
            else -> "$INCONNUE ($station)"
        }
        return if (methode == RECONNAISSANCE) "$base · reconnu par le son" else base
    }

    /** Première entrée cliquable : les passages récents passent avant l'agrégat. */
    fun aEcouter(d: Diffusions, catalogue: Catalogue?): Station? =
        (d.recentes.map { it.station } + d.stations.map { it.station })
            .firstNotNullOfOrNull { station(catalogue, it) }
}
