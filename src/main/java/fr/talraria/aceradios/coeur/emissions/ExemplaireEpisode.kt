package fr.talraria.aceradios.coeur.emissions

/** Ce que [CopiesEpisodes] compare d'un épisode. */
data class ExemplaireEpisode(
    val url: String,
    val guid: String?,
    val titre: String,
    val dureeS: Long?,
    val date: Long?,
    val octets: Long?,
)
