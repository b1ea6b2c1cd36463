package fr.talraria.aceradios.coeur.emissions

/**
 * Un seul passage de mise à jour à la fois, et jamais deux dans l'intervalle
 * qui suit une autorisation.
 */
class GardeMiseAJour(private val intervalleS: Long = 300) {

    private var derniere = 0L
    private var enCours = false

    fun autoriser(maintenant: Long): Boolean = synchronized(this) {
        // Refused while running or within the interval: granted at 1000, refused until 1300; a
        // clock earlier than the last grant is let through.
        if (enCours || (derniere > 0 && maintenant >= derniere && maintenant - derniere < intervalleS)) {
            false
        } else {
            derniere = maintenant
            enCours = true
            true
        }
    }

    fun terminer() {
        synchronized(this) { enCours = false }
    }

    val enCoursMaintenant: Boolean
        get() = synchronized(this) { enCours }

    companion object {
        /** Espacement minimal entre deux passages. */
        const val INTERVALLE_S = 300L
    }
}
