/*
 * Declares the wall dependencies: third-party and MusicBrainz clients plus the fiches, morceaux
 * and wall depots.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.donnees.DepotFiches
import fr.talraria.aceradios.donnees.DepotMorceaux
import fr.talraria.aceradios.donnees.DepotMur
import fr.talraria.aceradios.reseau.ClientMusicBrainz
import fr.talraria.aceradios.reseau.ClientTiers

/** Dépendances rattachées au mur. */
internal interface DependancesMur {
    val tiers: ClientTiers
    val fiches: DepotFiches
    val musicBrainz: ClientMusicBrainz
    val morceaux: DepotMorceaux
    val mur: DepotMur
}
