package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.coeur.PlaylistJour
import fr.talraria.aceradios.reseau.ClientSite
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Playlist d'une station pour un jour consulté, gardée en mémoire tant qu'elle est fraîche
 * (voir [PlaylistJour.fraicheur]) ; un échec réseau se souvient aussi pour ne pas
 * marteler le site à chaque affichage.
 */
class DepotPlaylistJour(
    private val site: ClientSite,
    private val horloge: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // A null response marks a failed fetch, cached like a result so the site is not retried before
    // freshness expires.
    private data class Lue(val reponse: PlaylistJour.Reponse?, val le: Long)

    private val memoire = HashMap<String, Lue>()
    private val verrou = Mutex()

    /** Jours dont le site a une playlist exploitable pour cette station, selon la lecture la plus récente. */
    fun joursConnus(station: String): List<LocalDate> =
        synchronized(memoire) {
            memoire.entries
                .filter { it.key.startsWith("$station|") && it.value.reponse != null }
                .maxByOrNull { it.value.le }?.value?.reponse?.jours
        } ?: emptyList()

    // One fetch at a time; memoire keeps its own lock because joursConnus reads it outside the
    // mutex.
    suspend fun lire(station: String, jour: LocalDate): PlaylistJour.Reponse? = verrou.withLock {
        val maintenant = horloge()
        val aujourdhui = PlaylistJour.jourDe(maintenant)
        // joursConnus finds a station's entries by this "station|" prefix.
        val cle = "$station|$jour"
        synchronized(memoire) { memoire[cle] }?.let { lue ->
            if (maintenant - lue.le < PlaylistJour.fraicheur(jour, aujourdhui)) {
                return@withLock lue.reponse
            }
        }
        val reponse = runCatching { site.playlist(station, jour, aujourdhui) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        synchronized(memoire) {
            // Stamped with the time read before the fetch.
            memoire[cle] = Lue(reponse, maintenant)
            // Au-delà de 60 entrées, la lecture la plus ancienne est oubliée.
            if (memoire.size > 60) {
                memoire.entries.minByOrNull { it.value.le }?.let { memoire.remove(it.key) }
            }
        }
        reponse
    }
}
