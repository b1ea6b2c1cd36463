package fr.talraria.aceradios.coeur.emissions

/**
 * Décision de coupe mémorisée pour un fichier téléchargé, pour ne pas
 * réanalyser un épisode déjà vu. Si la taille ne correspond plus, la
 * borne est ignorée.
 */
data class BorneFinFichier(val octets: Long, val dureeMs: Long, val coupeMs: Long) {

    /** Fin effective à poser dans le média, ou null (rien à couper). */
    val finMs: Long? get() = if (coupeMs > 0 && dureeMs > coupeMs) dureeMs - coupeMs else null

    /** `blancs1;octets;dureeMs;coupeMs` */
    fun ecrire(): String = "$VERSION;$octets;$dureeMs;$coupeMs"

    /** [octets] = taille réelle du fichier ; null si l'empreinte ne colle pas. */
    companion object {
        /**
         * Strings with any other tag are rejected by lire, so changing the format invalidates old
         * entries.
         */
        private const val VERSION = "blancs1"

        fun lire(texte: String?, octets: Long): BorneFinFichier? {
            val parts = texte?.trim()?.split(';') ?: return null
            if (parts.size != 4 || parts[0] != VERSION) return null
            val o = parts[1].toLongOrNull() ?: return null
            val duree = parts[2].toLongOrNull() ?: return null
            val coupe = parts[3].toLongOrNull() ?: return null
            val borne = BorneFinFichier(o, duree, coupe)
            // Byte size serves as the fingerprint. A file of a different size discards the stored
            // decision.
            return borne.takeIf { it.octets == octets && it.dureeMs > 0 && it.coupeMs >= 0 }
        }
    }
}
