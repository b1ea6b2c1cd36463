package fr.talraria.aceradios.coeur

/** Filtrage LOCAL des stations : groupe + type + stations sans son + recherche. */
data class Filtres(
    val groupe: String = AUCUN,
    val type: TypeFiltre = TypeFiltre.TOUS,
    val sansMuettes: Boolean = true,                       // « masquer les stations sans son »
    val recherche: String = "",
) {
    companion object {
        /**
         * Default value of groupe.
         */
        const val AUCUN = "aucun"
        const val COMMUNAUTAIRE = "communautaire"
        const val FAVORIS = "favoris"
        const val RECENTES = "recentes"
        const val TOUT = "tout"
        const val RECHERCHE_MIN = 2
    }
}
