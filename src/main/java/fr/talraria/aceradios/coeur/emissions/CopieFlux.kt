package fr.talraria.aceradios.coeur.emissions

/**
 * La copie d'un flux en cache : la réponse HTTP (ETag / Last-Modified), l'horodatage du dernier
 * contrôle, et les épisodes gardés et écartés, mémorisés d'un rafraîchissement à l'autre.
 *
 *  - [verifieLe] : l'instant du dernier contrôle du flux.
 *  - [echecLe] : l'instant du dernier rafraîchissement en échec.
 */
data class CopieFlux(
    val etag: String? = null,
    val modifie: String? = null,
    val verifieLe: Long = 0L,
    val echecLe: Long = 0L,
    val etat: EtatFlux? = null,
    val ecartes: Int = 0,
    val assouplies: Boolean = false,
    val gardes: List<Episode> = emptyList(),
    val description: String? = null,
    val ecartesListe: List<EpisodeEcarte> = emptyList(),
    val blocage: Blocage? = null,
    val viePrivee: ViePrivee? = null,
    // L'adresse du flux dont cette copie a été tirée ; null pour une copie écrite sans cette marque.
    val flux: String? = null,
) {
    /** Une copie tirée d'une AUTRE adresse que [adresse] est remplacée par une copie vide ; une
     *  copie sans adresse et sans épisodes perd son ETag et sa date de modification. */
    fun pourFlux(adresse: String): CopieFlux = when {
        // Addresses are compared by their RemplacementCatalogue key, so two spellings with the
        // same key keep this copy. A different key discards the headers and the episodes together.
        flux != null && RemplacementCatalogue.cle(flux) != RemplacementCatalogue.cle(adresse) ->
            CopieFlux()
        // An unmarked copy with no episodes cannot be tied to this address. Dropping ETag and
        // Last-Modified stops the next request being answered as unchanged and leaving it empty.
        flux == null && gardes.isEmpty() && ecartesListe.isEmpty() ->
            copy(etag = null, modifie = null)
        else -> this
    }

    companion object {
        /** Plafond des épisodes écartés mémorisés. */
        const val MAX_ECARTES = 60

        /** Plafond des épisodes gardés. */
        const val MAX_GARDES = 400
    }
}
