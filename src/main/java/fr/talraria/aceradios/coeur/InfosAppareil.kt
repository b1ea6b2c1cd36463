package fr.talraria.aceradios.coeur

/**
 * Statut d'un appareil. [droits] est la liste des droits accordés à l'appareil
 * (ex. "favoris").
 */
data class InfosAppareil(
    val numero: Long,
    val nom: String?,
    val droits: List<String>,
    val base: String,
) {
    /** Vrai si l'appareil a ce droit ; un droit absent de la liste est refusé. */
    fun peut(droit: String): Boolean = droit in droits
}
