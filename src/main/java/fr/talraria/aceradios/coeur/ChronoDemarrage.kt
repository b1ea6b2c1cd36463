package fr.talraria.aceradios.coeur

/**
 * Chrono des débuts de lecture : mesure, dans la fenêtre qui suit le premier son, les étapes
 * qui s'exécutent sur le chemin du son (récupération du flux, préchargement, décodage…).
 *
 * Pur et unitaire : I/O et horloge injectées.
 */
class ChronoDemarrage(
    private val horlogeMs: () -> Long,
    private val sortie: (String) -> Unit = {},
) {
    private var debut = 0L

    private var premierSon = false

    private val etapes = mutableListOf<Etape>()

    @Synchronized
    fun commencer(libelle: String) {
        debut = horlogeMs()
        etapes.clear()
        premierSon = false
        sortie("démarrage : $libelle")
    }

    /** Mesure une étape ; sans "commencer" en cours (hors d'un démarrage), exécute simplement le bloc. */
    fun <T> mesurer(nom: String, bloc: () -> T): T {
        val avant = horlogeMs()
        try {
            return bloc()
        } finally {
            // Runs even when the block throws, so a failed step is still recorded; the block
            // itself runs outside the lock.
            noter(nom, horlogeMs() - avant)
        }
    }

    /** Note une étape dont la durée a été mesurée ailleurs. */
    @Synchronized
    fun noter(nom: String, dureeMs: Long) {
        if (debut == 0L) return
        // Before the first sound every step counts; after it, only those noted within 30 s of the
        // start are kept.
        if (premierSon && horlogeMs() - debut > FENETRE_MS) return
        // finMs is the offset from the start: started at 1000 and noted at 1450 gives 450.
        val e = Etape(nom, horlogeMs() - debut, dureeMs)
        etapes.add(e)
        sortie("démarrage : +${e.finMs} ms $nom (${e.dureeMs} ms)")
    }

    /** Le premier son est joué : on journalise la latence perçue et l'étape la plus longue ; arrêt de la mesure. */
    @Synchronized
    fun sonEntendu() {
        // Only the first call after each start logs.
        if (debut == 0L || premierSon) return
        premierSon = true
        val latence = horlogeMs() - debut
        val pire = etapes.maxByOrNull { it.dureeMs }
        val dominante = pire?.let { " ; étape la plus longue : ${it.nom} (${it.dureeMs} ms)" }.orEmpty()
        sortie("démarrage : premier son à +$latence ms$dominante")
    }

    @Synchronized
    fun etapes(): List<Etape> = etapes.toList()

    data class Etape(val nom: String, val finMs: Long, val dureeMs: Long)

    private companion object {
        /** Au-delà, après le premier son, les étapes ne sont plus attribuées au démarrage. */
        const val FENETRE_MS = 30_000L
    }
}
