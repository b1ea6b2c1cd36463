package fr.talraria.aceradios.coeur.emissions

/** Un service que [LancerEmissions] peut démarrer. */
data class CandidatLancement(
    val id: String,
    val groupeJournal: String?,
    val enCours: Boolean,
    val aEcouter: Boolean,
)
