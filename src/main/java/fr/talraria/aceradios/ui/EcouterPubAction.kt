package fr.talraria.aceradios.ui

import fr.talraria.aceradios.coeur.emissions.PlagePub

// Fait écouter la section au clic, par la télécommande.
internal class EcouterPubAction(
    private val telecommande: Telecommande,
    private val p: PlagePub,
) : () -> Unit {
    override fun invoke() {
        // The whole section p is handed over, and playback is left to the remote.
        telecommande.ecouterPub(p)
    }
}
