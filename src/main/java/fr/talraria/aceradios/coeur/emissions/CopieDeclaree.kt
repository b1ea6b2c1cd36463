package fr.talraria.aceradios.coeur.emissions

/**
 * Ce que l'appli connaît de la copie qu'elle s'apprête à jouer : sa durée, sa
 * taille et ses déclarations.
 */
data class CopieDeclaree(
    val dureeMs: Long?,
    val taille: Long?,
    val declarations: List<Declaration>,
)
