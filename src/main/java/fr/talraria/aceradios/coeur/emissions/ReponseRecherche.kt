/*
 * Bundles site search results with the state of each searched directory.
 */
package fr.talraria.aceradios.coeur.emissions

data class ReponseRecherche(
    val resultats: List<ResultatSite>,
    // State of each searched directory, in order.
    val annuaires: List<Pair<SourceRecherche, EtatAnnuaire>>,
    val catalogue: Int,
) {
    /**
     * Builds one status line, "label : state" for each directory in list order, joined by " · ".
     */
    val etats get() = annuaires.joinToString(" · ") { (source, etat) ->
        "${source.libelle} : ${RechercheEmissionsSite.libelleEtat(etat)}"
    }
}
