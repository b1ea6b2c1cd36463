package fr.talraria.aceradios.coeur.emissions

/**
 * Une émission suivie, décorée : son suivi et ce que la liste sait dire sans
 * l'ouvrir.
 */
data class LigneMonEmission(
    val emission: Emission,
    val suivi: SuiviEmission,
    val nonEcoutes: Int,
    val prochain: Episode?,
    val dernierLe: Long?,
    val nomStation: String?,
    /** Le plus récent des épisodes, s'il y en a un. */
    val recent: Episode? = null,
)
