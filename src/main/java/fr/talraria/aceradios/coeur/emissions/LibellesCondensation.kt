package fr.talraria.aceradios.coeur.emissions

/** Les libellés visibles de la condensation, rassemblés ici. */
object LibellesCondensation {
    const val REECOUTER = "↶ Réécouter"
    const val PAS_UNE_PUB = "Ce n'est pas une pub"

    /** « Pub condensée · 0:27 → 3,5 s » (ou « Générique condensé »). */
    fun ligne(entreeMs: Long, sortieMs: Long, generique: Boolean): String =
        "${if (generique) "Générique condensé" else "Pub condensée"} · ${duree(entreeMs)} → ${dureeCourte(sortieMs)}"

    /** Durée arrondie à la seconde : M:SS, ou H:MM:SS à partir d'une heure. */
    fun duree(ms: Long): String {
        // Rounds to the nearest second, half up. For example, 1 500 ms gives "0:02" and 3 599 500
        // ms gives "1:00:00".
        val total = (ms + 500) / 1000
        return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60)
        else "%d:%02d".format(total / 60, total % 60)
    }

    /** Une durée courte : au dixième de seconde sous les 10 s (« 3,5 s »), sinon la seconde entière
     *  arrondie, de même pour une valeur ronde. */
    fun dureeCourte(ms: Long): String {
        // For example, 3 450 ms gives 35 tenths and "3,5 s". 2 960 ms gives 30, so "3 s". 9 960 ms
        // gives 100, so "10 s".
        val dixiemes = (ms + 50) / 100
        // The decimal comma is written by hand, so the output does not depend on the default
        // locale.
        return if (dixiemes < 100 && dixiemes % 10L != 0L) "${dixiemes / 10},${dixiemes % 10} s"
        else "${(ms + 500) / 1000} s"
    }
}
