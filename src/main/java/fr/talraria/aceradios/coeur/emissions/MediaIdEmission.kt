package fr.talraria.aceradios.coeur.emissions

/**
 * Encodage du mediaId d'un épisode d'émission : préfixe + parse. Un mediaId mal formé
 * donne `null` au lieu de lever.
 */
object MediaIdEmission {
    /**
     * "emission:abc" gives "abc"; "emission:" alone gives null because an empty id is rejected.
     */
    const val PREFIXE = "emission:"

    /** mediaId d'un épisode de l'émission [emission]. */
    fun pour(emission: String): String = PREFIXE + emission

    /** Id d'émission porté par [mediaId], ou `null` s'il n'est pas d'émission. */
    fun de(mediaId: String?): String? =
        mediaId?.takeIf { it.startsWith(PREFIXE) }?.removePrefix(PREFIXE)?.takeIf { it.isNotEmpty() }

    /** Vrai si [mediaId] désigne un épisode d'émission. */
    fun estEmission(mediaId: String?): Boolean = de(mediaId) != null
}
