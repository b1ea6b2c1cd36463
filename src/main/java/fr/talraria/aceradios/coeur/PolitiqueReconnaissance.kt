package fr.talraria.aceradios.coeur

import java.time.Instant
import java.time.ZoneOffset

/**
 * Politique de déclenchement de la reconnaissance : plafond mensuel,
 * intervalle minimal par station et silence après un titre d'une autre
 * source.
 */
class PolitiqueReconnaissance(var plafond: Int = PLAFOND_DEFAUT) {

    /** Compteur mensuel. */
    var compte: Int = 0
        private set
    /**
     * Holds the last attempt time per station id, overwritten by both noterEssai and noter.
     */
    private val dernieres = mutableMapOf<String, Long>()
    var mois: String = ""
        private set

    /**
     * The year-month key is in UTC, so the monthly cap rolls over at UTC midnight, not local
     * midnight.
     */
    fun cleMois(maintenantMs: Long): String {
        val dt = Instant.ofEpochMilli(maintenantMs).atZone(ZoneOffset.UTC)
        return "%04d-%02d".format(dt.year, dt.monthValue)
    }

    fun restaurer(mois: String, compte: Int) {
        this.mois = mois
        // A negative stored count is clamped to 0. If the stored month is stale, restant reports
        // the full plafond.
        this.compte = compte.coerceAtLeast(0)
    }

    fun restant(maintenantMs: Long): Int {
        // A count from another month leaves the whole plafond available. It is only reset to 0 on
        // the next noter.
        val dejaCeMois = if (cleMois(maintenantMs) == mois) compte else 0
        return (plafond - dejaCeMois).coerceAtLeast(0)
    }

    /**
     * Faut-il déclencher une empreinte maintenant ?
     *
     * En mode [base], le plafond mensuel ne s'applique pas.
     */
    fun peutIdentifier(
        maintenantMs: Long,
        stationId: String,
        dernierTitreAutreMs: Long?,
        pubEnCours: Boolean,
        octetsDisponibles: Int,
        octetsVoulus: Int,
        base: Boolean = false,
    ): Boolean {
        if (pubEnCours) return false
        if (!base && restant(maintenantMs) <= 0) return false
        val recent = dernierTitreAutreMs != null &&
            maintenantMs - dernierTitreAutreMs < SILENCE_AUTRES
        if (recent) return false
        if (octetsDisponibles < octetsVoulus) return false
        val prev = dernieres[stationId]
        return prev == null || maintenantMs - prev >= INTERVALLE
    }

    /** Note un essai : relance l'intervalle de la station sans compter dans le plafond. */
    fun noterEssai(maintenantMs: Long, stationId: String) {
        dernieres[stationId] = maintenantMs
    }

    /** Enregistre qu'on envoie une empreinte (compte dans le plafond mensuel). */
    fun noter(maintenantMs: Long, stationId: String) {
        dernieres[stationId] = maintenantMs
        val mc = cleMois(maintenantMs)
        if (mc != mois) {
            mois = mc
            compte = 0
        }
        compte += 1
    }

    companion object {
        /**
         * 3 min between attempts on one station, and 10 min of silence after a title from another
         * source.
         */
        const val INTERVALLE = 180_000L
        const val SILENCE_AUTRES = 600_000L
        const val PLAFOND_DEFAUT = 300
        const val DUREE_EXTRAIT_S = 12

        /**
         * Octets du flux à capter pour ≈ [DUREE_EXTRAIT_S] secondes au débit
         * donné (accepté entre 16 000 et 1 000 000 bit/s, sinon 128 kbit/s),
         * bornés entre 64 Kio et 1 Mio.
         */
        fun octetsVoulus(debitBits: Int?): Int {
            val debit = debitBits?.takeIf { it in 16_000..1_000_000 } ?: 128_000
            // Example: 128 000 bit/s gives 16 000 B/s × 12 = 192 000 bytes. 16 000 bit/s gives 24
            // 000, raised to 65 536. 1 000 000 bit/s gives 1 500 000, capped at 1 048 576.
            return ((debit / 8) * DUREE_EXTRAIT_S).coerceIn(64 * 1024, 1024 * 1024)
        }
    }
}
