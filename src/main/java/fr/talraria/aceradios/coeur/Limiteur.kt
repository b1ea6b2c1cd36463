/*
 * Hands out wait times so that successive reserved requests start at least intervalleMs apart,
 * queueing them one after another.
 */
package fr.talraria.aceradios.coeur

/** Espace les requêtes d'au moins [intervalleMs]. */
class Limiteur(private val intervalleMs: Long = 1100) {
    private var prochain = 0L

    @Synchronized
    fun reserver(maintenantMs: Long): Long {
        // For example, with prochain at 2100 and maintenantMs at 1500, the caller waits 600 ms and
        // the next slot becomes 3200.
        val debut = maxOf(maintenantMs, prochain)
        prochain = debut + intervalleMs
        return debut - maintenantMs
    }
}
