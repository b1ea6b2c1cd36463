package fr.talraria.aceradios.coeur.emissions

/**
 * Un **membre d'un groupe** d'émissions : l'émission, son suivi et ses épisodes gardés.
 */
data class MembreGroupe(
    val emission: Emission,
    val suivi: SuiviEmission,
    val gardes: List<Episode>,
)
