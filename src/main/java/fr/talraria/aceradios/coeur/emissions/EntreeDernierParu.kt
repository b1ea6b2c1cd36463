package fr.talraria.aceradios.coeur.emissions

/**
 * Une émission [suivi] et ses derniers [episodes], avec, s'il y a lieu, le groupe de
 * journal [groupeJournal] auquel elle appartient.
 */
data class EntreeDernierParu(
    val suivi: SuiviEmission,
    val episodes: List<Episode>,
    val groupeJournal: String? = null,
)
