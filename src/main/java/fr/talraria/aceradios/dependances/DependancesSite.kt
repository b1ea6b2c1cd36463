/*
 * Declares the site and settings dependencies, the only public interface among these declarations.
 * The others are internal, so code outside the module can rely on this contract.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.donnees.Appareil
import fr.talraria.aceradios.donnees.ClesCompte
import fr.talraria.aceradios.donnees.DepotAvertissementSeparation
import fr.talraria.aceradios.donnees.DepotQuoiDeNeuf
import fr.talraria.aceradios.donnees.DepotVerifications
import fr.talraria.aceradios.donnees.DepotWebradiosGroupe
import fr.talraria.aceradios.donnees.Reglages
import fr.talraria.aceradios.donnees.ReglagesAudd
import fr.talraria.aceradios.donnees.ReglagesSobriete
import fr.talraria.aceradios.maj.MiseAJourApp
import fr.talraria.aceradios.reseau.CacheHttp
import fr.talraria.aceradios.reseau.ClientSite

/** Dépendances rattachées au site et aux réglages. */
interface DependancesSite {
    val appareil: Appareil
    /**
     * The site client is handed to most station and track depots in the containers.
     */
    val site: ClientSite
    val cacheHttp: CacheHttp
    /**
     * Settings feed favorites, recents, the last station and the alias migration in the station
     * container.
     */
    val reglages: Reglages
    val sobriete: ReglagesSobriete
    val clesCompte: ClesCompte
    val audd: ReglagesAudd
    val miseAJour: MiseAJourApp
    val avertissementSeparation: DepotAvertissementSeparation
    val verifications: DepotVerifications
    val quoiDeNeuf: DepotQuoiDeNeuf
    val webradiosGroupe: DepotWebradiosGroupe
}
