package fr.talraria.aceradios.lecture

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.PassageStation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passages d'une station : les titres entendus localement et les diffusions en cache, ainsi que
 * les titres des autres stations. Lecture des tables locales + mapping vers [PassageStation].
 */
class PassagesStation(private val app: RadiosApp) {

    /**
     * Les passages LOCAUX et les diffusions en cache pour [station].
     */
    suspend fun passages(station: String): Pair<List<PassageStation>, List<PassageStation>> {
        // Only the local table read is moved to IO; the cached broadcasts use the caller's
        // context.
        val locaux = withContext(Dispatchers.IO) { entendus(station) }
        val diffuses = app.diffuses.stationEnCache(station)
            .map { PassageStation(it.artiste, it.titre, it.dernier, it.fois, it.station) }
        return locaux to diffuses
    }

    /** Titres des AUTRES stations (hors [station]). */
    suspend fun autresRadios(station: String): List<PassageStation> = withContext(Dispatchers.IO) {
        // Only artist and title are passed, with no date or count.
        app.local.titresStations()
            .filter { it.station != station }
            .map { PassageStation(it.artiste, it.titre) }
    }

    /**
     * Les passages entendus de CETTE station, bornés à [LIGNES_MAX] lignes.
     */
    private fun entendus(station: String): List<PassageStation> {
        // The query itself is capped at 2000 rows; debut becomes the passage time.
        return app.local.titresStation(station, LIGNES_MAX).map {
            PassageStation(it.artiste, it.titre, it.debut)
        }
    }

    private companion object {
        const val LIGNES_MAX = 2000
    }
}
