package fr.talraria.aceradios.coeur.emissions

/**
 * Ce qui attend d'être repris : les émissions, le bilan, l'écoute en cours s'il y en a une, et les orphelins.
 */
data class PlanReprise(
    val emissions: List<EmissionReprise>,
    val bilan: BilanReprise,
    val enCours: EpisodeEnCours?,
    val orphelins: List<Orphelin> = emptyList(),
)
