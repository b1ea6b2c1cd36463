package fr.talraria.aceradios.coeur

import kotlin.random.Random
import kotlinx.serialization.Serializable

/**
 * Lecture aléatoire sur les favoris : on dépile une file mélangée, une passe
 * complète donne chaque favori une fois. Les stations indisponibles sont
 * sautées sans être retirées du mélange, et une nouvelle passe ne commence
 * jamais par la station courante.
 *
 * Les opérations rendent une NOUVELLE valeur. Déterministes par [alea]
 * injecté.
 */
@Serializable
data class CycleFavoris(
    /** Uuids à jouer, dans l'ordre de la file. */
    val reste: List<String> = emptyList(),
    /** Uuids déjà servis dans la passe en cours. */
    val vus: Set<String> = emptySet(),
    /** Dernier uuid servi (anti-répétition entre deux passes). */
    val derniere: String? = null,
) {
    companion object {
        /**
         * Réconcilie avec l'état courant : purge les favoris retirés, insère
         * les nouveaux à une position aléatoire, retire la station en cours
         * de lecture, et recommence une passe s'il ne reste rien de jouable.
         */
        fun normaliser(
            e: CycleFavoris,
            favoris: List<String>,
            disponibles: Set<String>,
            courante: String?,
            alea: Random = Random.Default,
        ): CycleFavoris {
            val pool = favoris.distinct()
            val ensemble = pool.toSet()

            val reste = e.reste.filter { it in ensemble }.distinct().toMutableList()
            val vus = e.vus.filter { it in ensemble }.toMutableSet()
            var derniere = e.derniere

            // Nouveaux favoris : insertion à une position aléatoire dans la file.
            for (uuid in pool) {
                // Only favorites never seen are queued; after this loop vus holds every favorite.
                if (uuid !in vus) {
                    // The bound is exclusive, so positions run from 0 to reste.size and a newcomer
                    // can also land at the end.
                    reste.add(alea.nextInt(reste.size + 1), uuid)
                    vus.add(uuid)
                }
            }

            // Évite que la prochaine passe ouvre sur la station qui joue.
            if (courante != null && courante != derniere) {
                // Runs once per station change: derniere then equals courante, so later calls skip
                // it.
                reste.remove(courante)
                derniere = courante
            }

            // Plus aucun candidat jouable dans la file ailleurs que sur la
            // station courante : on repart d'une passe fraîche.
            if (reste.none { it in disponibles && it != courante } && pool.isNotEmpty()) {
                // With no other available favorite no fresh pass starts, and suivante returns
                // null.
                val solo = pool.firstOrNull { it in disponibles && it != courante }
                if (solo != null) {
                    val fraiche = pool.shuffled(alea).toMutableList()
                    val tete = fraiche.indexOfFirst { it in disponibles && it != courante }
                    // E.g. pool A,B,C, courante A, A and B available: shuffle A,C,B becomes B,A,C.
                    if (tete > 0) {
                        fraiche.add(0, fraiche.removeAt(tete))
                    }
                    // courante stays in the fresh queue; suivante skips it while it plays.
                    return CycleFavoris(fraiche, ensemble, courante)
                }
            }

            return CycleFavoris(reste, vus, derniere)
        }

        /**
         * Prochaine station à jouer : le premier jouable de la file
         * (normalisée au préalable), jamais la courante. Null : rien à
         * enchaîner.
         */
        fun suivante(
            e: CycleFavoris,
            disponibles: Set<String>,
            courante: String?,
        ): String? = e.reste.firstOrNull { it in disponibles && it != courante }
    }
}
