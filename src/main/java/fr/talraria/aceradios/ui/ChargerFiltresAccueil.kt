/*
 * Resets the view model's filters to OuvertureRadios's home-screen version of the current ones.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.OuvertureRadios

fun chargerFiltresAccueil(modele: RadiosViewModel) =
    modele.changerFiltres(OuvertureRadios.pourAccueil(modele.filtres.value))
