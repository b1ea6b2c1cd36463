package fr.talraria.aceradios.coeur

/**
 * Titre préchargé pour une station : jaquette et année déjà résolues, avec l'instant
 * où elles ont été obtenues ([obtenuMs]).
 */
data class TitrePrecharge(
    val stationId: String,
    val titre: Titre,
    val jaquette: Jaquette,
    val annee: Int?,
    val obtenuMs: Long,
)
