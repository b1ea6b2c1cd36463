package fr.talraria.aceradios.donnees

/**
 * Un titre (artiste + titre) passé par une station.
 */
data class TitreStation(
    val artiste: String,
    val titre: String,
    val station: String,
)
