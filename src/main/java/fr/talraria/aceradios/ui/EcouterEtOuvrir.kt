/*
 * No-argument callback that starts playback of station through telecommande, then calls
 * ouvrirLecture, in that order.
 */
package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.Station

internal class EcouterEtOuvrir(
    private val telecommande: Telecommande,
    private val station: Station,
    private val ouvrirLecture: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        telecommande.ecouter(station)
        ouvrirLecture()
    }
}
