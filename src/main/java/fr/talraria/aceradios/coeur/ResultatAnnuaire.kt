package fr.talraria.aceradios.coeur

/**
 * Le résultat d'un chargement de l'annuaire : [cartes] les radios retenues ([CarteAnnuaire]),
 * [muettesMasquees] et [adultesMasquees] les nombres de flux masqués pour chacun de ces motifs,
 * [exactes] le nombre de correspondances exactes.
 */
data class ResultatAnnuaire(
    val cartes: List<CarteAnnuaire> = emptyList(),
    val muettesMasquees: Int = 0,
    val adultesMasquees: Int = 0,
    val exactes: Int = 0,
    /** Les pays présents dans ce chargement. */
    val pays: List<PaysPresent> = emptyList(),
    /** Le nombre de stations sans pays. */
    val sansPays: Int = 0,
) {
    /** Le nombre total de flux (somme des flux de chaque radio). */
    val flux: Int get() = cartes.sumOf { it.flux.size }
}
