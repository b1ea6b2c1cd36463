package fr.talraria.aceradios.coeur

/**
 * Retient si le direct est en lecture, pour savoir si un arrêt a effectivement coupé quelque
 * chose.
 */
internal class ArretDirect {
    private var enLecture = false

    fun lecture() {
        enLecture = true
    }

    /** Arrête le direct s'il tournait ; vrai si l'arrêt vient d'avoir lieu. */
    fun arret(): Boolean {
        // Reads then clears, so only the first arret after a lecture returns true.
        val etait = enLecture
        enLecture = false
        return etait
    }

    /** Oublie l'état. */
    fun remettreAZero() {
        enLecture = false
    }
}
