package fr.talraria.aceradios.coeur.emissions

/** Résumé d'un groupe d'émissions. */
data class InfoGroupe(
    val groupe: GroupeEmissions,
    val lignes: List<LigneMonEmission>,
    val prochain: EpisodeDeGroupe?,
    val restants: Int,
)
