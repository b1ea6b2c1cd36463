package fr.talraria.aceradios.coeur

/**
 * Contexte d'écoute pris en compte pour le préchargement.
 */
data class ContextePrechargement(
    /** L'écran du smartphone est-il allumé. */
    val ecranAllume: Boolean,
    /** Instant depuis lequel l'écran est allumé, ou null. */
    val ecranAllumeDepuisMs: Long?,
    /** Écoute depuis Android Auto. */
    val androidAuto: Boolean,
    /** Instant du dernier passage au morceau suivant, ou null. */
    val dernierSuivantMs: Long?,
    /** Instant de la dernière interaction de l'utilisateur, ou null. */
    val dernierGesteMs: Long?
)
