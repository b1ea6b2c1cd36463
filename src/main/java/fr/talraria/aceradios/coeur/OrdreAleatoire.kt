package fr.talraria.aceradios.coeur

/**
 * Ordre aléatoire maison, à partir d'une graine.
 * On mélange par empreinte (hash) déterministe : même graine + mêmes éléments =
 * même ordre.
 */
object OrdreAleatoire {

    /** `cle(element)` → clé stable, combinée à la graine. */
    fun <T> melanger(l: List<T>, graine: Long, cle: (T) -> String): List<T> =
        l.sortedBy { empreinte(cle(it), graine) }

    /** Empreinte 64 bits d'une clé selon la graine, via un FNV-1a suivi d'un mélange type splitmix64. */
    internal fun empreinte(cle: String, graine: Long): Long {
        // FNV-1a offset basis and prime as signed Long; multiplication wraps modulo 2^64.
        var h = -0x340d631b7bdddcdbL
        for (c in cle) {
            h = (h xor c.code.toLong()) * 0x100000001b3L
        }
        // The seed enters after the key hash, so one seed reorders every key consistently.
        h = h xor graine
        h = (h xor (h ushr 30)) * -0x40a7b892e31b1a47L
        h = (h xor (h ushr 27)) * -0x6b2fb644ecceee15L
        return h xor (h ushr 31)
    }
}
