package fr.talraria.aceradios.coeur

/**
 * Travaux du démarrage, mesurés par [chrono]. La file de tâches des travaux différés est
 * injectée via [poster].
 */
class DemarrageDiffere(private val chrono: ChronoDemarrage, private val poster: (Runnable) -> Unit) {

    /** Travail nécessaire au premier rendu, exécuté tout de suite ; son échec est absorbé. */
    fun essentiel(nom: String, bloc: () -> Unit) {
        // runCatching drops any failure, so the measured lambda returns normally and the caller
        // continues.
        chrono.mesurer(nom) { runCatching(bloc) }
    }

    /** Travail de fond, posté pour plus tard ; son échec ne doit pas tuer l'écran. */
    fun apres(nom: String, bloc: () -> Unit) {
        // The "(après)" suffix keeps deferred timings apart from essential ones with the same
        // name.
        poster(Runnable { chrono.mesurer("$nom (après)") { runCatching(bloc) } })
    }
}
