package fr.talraria.aceradios.coeur.extraits

/**
 * Quotas du stockage des extraits ACE Radios (en octets et en nombre d'extraits).
 * Défaut = 50 Mo / 200 extraits.
 */
data class QuotaExtraits(
    val octets: Long = OCTETS_DEFAUT,
    val nombre: Int = NOMBRE_DEFAUT,
) {
    companion object {
        /**
         * This is a binary megabyte: 1 Mo = 1,048,576 bytes.
         */
        const val MO = 1024L * 1024L
        const val OCTETS_DEFAUT = 50L * MO // 52 428 800
        const val NOMBRE_DEFAUT = 200
        /** Plages proposées par les sélecteurs. */
        val MO_POSSIBLES: IntRange = 10..500
        /**
         * This range counts extracts, whereas MO_POSSIBLES counts Mo, which are multiplied by MO.
         */
        val NOMBRE_POSSIBLES: IntRange = 20..1000
    }
}
