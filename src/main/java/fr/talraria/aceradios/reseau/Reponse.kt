package fr.talraria.aceradios.reseau

/**
 * Une réponse HTTP réduite à ce dont on a besoin : le corps en texte, l'ETag
 * pour la requête suivante, et le `Retry-After`.
 */
data class Reponse(
    val code: Int,
    val corps: String,
    val etag: String? = null,
    val retryAfter: Long? = null,
    val entetes: Map<String, String> = emptyMap(),
    val cacheControl: String? = null,
    val depuisCache: Boolean = false,
    val inchangee: Boolean = false,
) {
    /**
     * Any 2xx counts; 304 and other 3xx codes are not ok here.
     */
    val ok: Boolean get() = code in 200..299
}
