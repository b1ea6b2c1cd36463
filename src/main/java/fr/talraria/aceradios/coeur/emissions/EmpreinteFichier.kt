package fr.talraria.aceradios.coeur.emissions

import kotlin.math.abs

/**
 * Empreinte grossière d'un fichier : sa durée, et sa taille ou son adresse quand on les connaît.
 */
data class EmpreinteFichier(
    val dureeMs: Long,
    val tailleOctets: Long? = null,
    val adresse: String? = null,
) {
    /** Une durée connue, et une taille ou une adresse pour départager. */
    val reconnaissable: Boolean get() = dureeMs > 0L && ((tailleOctets ?: 0L) > 0L || !adresse.isNullOrBlank())

    /**
     * Même fichier si les durées sont à [TOLERANCE_MS] près et que les tailles, si les deux sont
     * connues, sont égales ; sans taille de part et d'autre, ce sont les adresses qui tranchent.
     */
    fun memeFichier(autre: EmpreinteFichier): Boolean = reconnaissable && autre.reconnaissable &&
        abs(dureeMs - autre.dureeMs) <= TOLERANCE_MS && when {
        // Sizes known on both sides must match exactly, and the addresses are then ignored.
        tailleOctets != null && autre.tailleOctets != null -> tailleOctets == autre.tailleOctets
        // With no size, reconnaissable guarantees that both addresses are non-blank.
        tailleOctets == null && autre.tailleOctets == null -> adresse == autre.adresse
        else -> false
    }

    companion object {
        /**
         * For example, 180000 ms and 181000 ms match, but 180000 ms and 181001 ms do not.
         */
        const val TOLERANCE_MS = 1000L
    }
}
