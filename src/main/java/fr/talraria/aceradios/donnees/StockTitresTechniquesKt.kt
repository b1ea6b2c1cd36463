@file:JvmName("StockTitresTechniquesKt")

package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.coeur.EcartTechnique
import fr.talraria.aceradios.coeur.Normalisation
import fr.talraria.aceradios.lecture.EtatLecture
import kotlinx.coroutines.launch

/** Écarte un titre technique en note locale, rafraîchit les vues, puis le signale au
 * serveur en fond. Renvoie null si rien n'a été écarté. */
fun RadiosApp.ecarterTitreTechnique(station: String, artiste: String, titre: String): EcartTechnique? {
    // With null, nothing is refreshed, emitted or sent to the server.
    val ecart = techniques.ecarter(station, artiste, titre) ?: return null
    // rafraîchit l'historique et la station, puis prévient les vues
    historique.rafraichir()
    // Only this station's list is refiltered.
    officiel.refiltrer(station)
    EtatLecture.titreEcarte.tryEmit(station to Normalisation.cleTitre(artiste, titre))
    // signalement au serveur en fond ; l'écart local reste même en cas d'échec
    portee.launch {
        // Failures are swallowed and never reach the caller.
        runCatching { site.signalerTitreTechnique(station, artiste, titre) }
    }
    return ecart
}

/** Défait un écart : le morceau redevient normal. */
fun RadiosApp.retablirTitreTechnique(e: EcartTechnique) {
    techniques.retablir(e)
    historique.rafraichir()
}
