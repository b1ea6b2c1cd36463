package fr.talraria.aceradios.coeur

/**
 * Le planning de relevé du titrage.
 *
 *  - [intervalleStation] : cadence minimale PAR station.
 *  - [ecartGlobal] : écart minimal entre deux requêtes, toutes stations confondues.
 *
 * Un échec recule le prochain essai de la station (doublé à chaque erreur, plafonné à [reculMax]).
 * Un Retry-After arme une pause imposée par le serveur, qui prime sur le recul calculé.
 *
 * Sans horloge cachée : les décisions reçoivent [maintenant] en argument.
 */
internal class PlanificateurCollecte(
    /** Cadence minimale PAR station. */
    var intervalleStation: Long = 150 * 1000L,
    /** Écart minimal entre deux requêtes, TOUTES stations confondues. */
    var ecartGlobal: Long = 10 * 1000L,
    val reculMax: Long = 60 * 60 * 1000L,
) {
    private val dernier = mutableMapOf<String, Long>()
    private val erreurs = mutableMapOf<String, Int>()
    private val interditJusqua = mutableMapOf<String, Long>()
    /**
     * Half of MIN_VALUE so adding ecartGlobal or intervalleStation cannot overflow.
     */
    private var dernierGlobal = Long.MIN_VALUE / 2

    /** Quand cette station pourra être interrogée — une valeur très négative si immédiatement. */
    fun prochain(id: String): Long {
        // A station never noted is due at once, unless a Retry-After ban already exists for it.
        val recul = (dernier[id] ?: return interditJusqua[id] ?: Long.MIN_VALUE / 2) +
            if ((erreurs[id] ?: 0) == 0) {
                intervalleStation
            } else {
                // Doubles per error: 150 000 ms with 2 errors gives 600 000. The shift is capped
                // at 10 to keep the Long from overflowing; 150 000 shl 10 then hits reculMax.
                minOf(reculMax, intervalleStation shl minOf(erreurs[id] ?: 0, 10))
            }
        return maxOf(recul, interditJusqua[id] ?: Long.MIN_VALUE / 2)
    }

    /**
     * La prochaine station à lever (0 ms = tout de suite) : parmi les stations dues, celle qui
     * l'est depuis le plus longtemps. Si rien n'est dû, station nulle et délai avant de réessayer.
     */
    fun choisir(stations: List<String>, maintenant: Long): Pair<String?, Long> {
        if (stations.isEmpty()) return null to 60_000L
        // The global gap is enforced before any per-station check.
        if (maintenant < dernierGlobal + ecartGlobal) {
            return null to (dernierGlobal + ecartGlobal - maintenant)
        }
        return stations.distinct()
            .map { it to prochain(it) }
            .filter { (_, t) -> t <= maintenant }
            .minByOrNull { (_, t) -> t }
            ?.let { (id, _) -> id to 0L }
            ?: (null to (stations.minOf { prochain(it) } - maintenant).coerceIn(1_000, 60_000))
    }

    /**
     * Noter le passage d'une station, réussi ou non ; [retryAfterS] (en secondes) interdit la
     * station jusqu'à son échéance.
     */
    fun noter(id: String, maintenant: Long, ok: Boolean, retryAfterS: Long? = null) {
        dernier[id] = maintenant
        dernierGlobal = maintenant
        // Success resets the error count but does not lift a Retry-After ban.
        if (ok) erreurs.remove(id) else erreurs.merge(id, 1, Int::plus)
        retryAfterS?.let {
            // Retry-After is clamped to 1 s..1 day, then converted to milliseconds.
            interditJusqua[id] = maintenant + it.coerceIn(1, 86_400) * 1000L
        }
    }
}
