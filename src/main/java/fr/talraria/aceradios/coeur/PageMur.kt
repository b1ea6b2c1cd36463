package fr.talraria.aceradios.coeur

/**
 * Une page du mur : les titres de la page, les stations associées et les
 * informations de pagination (total, page courante, taille de page, suite).
 */
data class PageMur(
    val periode: String,
    val depuis: String?,
    val total: Int,
    val page: Int,
    val parPage: Int,
    val suite: Boolean,
    val titres: List<CaseMur>,
    val stations: Map<String, StationMur>
)
