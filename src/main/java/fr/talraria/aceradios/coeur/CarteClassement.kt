package fr.talraria.aceradios.coeur

/** Une carte du classement, déjà mise en forme. */
data class CarteClassement(
    val rang: Int?, val cle: String, val cleAime: String,
    val artiste: String, val titre: String, val annee: Int?, val pochette: String?,
    val youtube: String?,
    val diffusions: Int, val stationsDistinctes: Int,
    val stationsPrincipales: List<StationPrincipale>,
    val station: String?, val premiereDansPeriode: Boolean,
    val evolution: EvolutionClassement?, val recentes: Int?,
)
