package fr.talraria.aceradios.coeur

/**
 * L'aperçu d'une liaison : le pseudo, depuis quand elle existe et quand elle expire.
 */
data class ApercuLiaison(
    val pseudo: String,
    val depuis: String,
    /** Date d'expiration, ou null si elle n'est pas connue. */
    val expire: String?,
)
