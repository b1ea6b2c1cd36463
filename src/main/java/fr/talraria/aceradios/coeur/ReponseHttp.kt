package fr.talraria.aceradios.coeur

/**
 * Réponse **brute** d'un POST : le code HTTP, le corps et l'éventuel délai `Retry-After`.
 */
data class ReponseHttp(val code: Int, val corps: String, val retryAfter: Long? = null)
