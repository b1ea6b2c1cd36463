package fr.talraria.aceradios.coeur.emissions

import fr.talraria.aceradios.coeur.PlaylistJour
import java.time.LocalDate

/**
 * Les épisodes du cache qui sont passés le jour donné, du plus récent
 * au plus ancien.
 *
 * Fonction pure — aujourd'hui est un paramètre, pas un `now()`.
 */
object EpisodesDuJour {

    /**
     * Which episodes belong to the day is decided by PlaylistJour.dans alone.
     */
    fun de(copie: CopieFlux, jour: LocalDate): List<Episode> =
        copie.gardes.filter { PlaylistJour.dans(jour, it.date) }
            .sortedByDescending { it.date }
}
