/*
 * Carries the emission, optional episode, name and problem targets to the reporting menus.
 */
package fr.talraria.aceradios.ui.signalement

import fr.talraria.aceradios.coeur.emissions.CibleProbleme

data class DemandeProbleme(
    val emission: String,
    val episode: String?,
    val nom: String,
    val cibles: List<CibleProbleme>,
)
