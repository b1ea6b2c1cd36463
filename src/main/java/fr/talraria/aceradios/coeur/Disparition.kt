package fr.talraria.aceradios.coeur

/**
 * Détection des stations qui ont disparu du catalogue.
 */
object Disparition {

    /** En dessous de ce nombre de stations, le catalogue est jugé tronqué. */
    const val CATALOGUE_MIN = 20

    /** Nombre de cycles d'absence consécutifs avant qu'une station soit déclarée disparue. */
    const val MINUTES = 60

    /** Favoris et récentes absents du catalogue. Catalogue suspect (moins de
     *  [CATALOGUE_MIN] stations) : vide. */
    fun indisponibles(c: Catalogue, favoris: Collection<String>, recentes: List<String>): Set<String> =
        if (c.stations.size < CATALOGUE_MIN) emptySet()
        else (favoris + recentes).filterTo(mutableSetOf()) { c.station(it) == null }

    /** Un cycle : les absentes incrémentent, les présentes s'oublient, les
     *  candidates atteignent [MINUTES]. Stateless : l'appelant persiste le compteur. */
    fun minute(
        compteurs: Map<String, Int>,
        indisponibles: Set<String>,
    ): Pair<Map<String, Int>, Set<String>> {
        // Only ids still unavailable are carried over, so a station seen again loses its counter.
        val remis = buildMap {
            for (id in indisponibles) put(id, (compteurs[id] ?: 0) + 1)
        }
        // Candidates leave the map, so their count restarts from 0 if they stay absent.
        val candidates = remis.filterValues { it >= MINUTES }.keys
        // Example with MINUTES = 60: a counter at 59 that is still absent reaches 60 and becomes a
        // candidate.
        return (remis - candidates) to candidates
    }

    /** Ajoute au catalogue, marquées « absente », les stations de [absentes] qu'il ne
     *  contient pas (nom vide : l'id sert de nom). */
    fun avecAbsentes(c: Catalogue, absentes: Map<String, String>): Catalogue {
        // Only ids not already in the catalogue are added, so a station that came back is not
        // duplicated.
        val support = absentes
            .filterKeys { c.station(it) == null }
            .map { (id, nom) ->
                Station(
                    id = id,
                    nom = nom.ifBlank { id },
                    groupe = "", logo = "",
                    indisponible = Indisponibilite(raison = "absente"),
                )
            }
        // Returns the same catalogue instance when nothing is added.
        return if (support.isEmpty()) c else c.copy(stations = c.stations + support)
    }
}
