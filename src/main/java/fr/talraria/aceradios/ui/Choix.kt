package fr.talraria.aceradios.ui

/**
 * Un choix d'une liste : son libellé, une explication facultative, un [tag] facultatif,
 * son état actif et l'action lancée quand on le choisit.
 */
data class Choix(
    val libelle: String,
    val explication: String? = null,
    val tag: String? = null,
    val actif: Boolean = true,
    val action: () -> Unit,
)
