package fr.talraria.aceradios.coeur.emissions

/** Résultat d'un rattachement d'orphelins : les suivis, les orphelins restants et les compteurs. */
data class RattachementOrphelins(
    val suivis: List<SuiviEmission>,
    /** Les orphelins qui n'ont pas été rattachés. */
    val restants: List<Orphelin>,
    val ecoutes: Int,
    val positions: Int,
)
