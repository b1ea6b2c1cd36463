/*
 * Declares the ten station dependencies, which ConteneurStations implements with lazy delegates. A
 * property's object is therefore created on its first read.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.donnees.DepotAnnuaireIcecast
import fr.talraria.aceradios.donnees.DepotCatalogue
import fr.talraria.aceradios.donnees.DepotDemarrage
import fr.talraria.aceradios.donnees.DepotDiffuses
import fr.talraria.aceradios.donnees.DepotEnCours
import fr.talraria.aceradios.donnees.DepotNouveautes
import fr.talraria.aceradios.donnees.DepotPublicites
import fr.talraria.aceradios.donnees.DepotRechercheTitres
import fr.talraria.aceradios.donnees.MigrationAlias
import fr.talraria.aceradios.donnees.StockSons

/** Dépendances rattachées aux stations. */
internal interface DependancesStations {
    val catalogue: DepotCatalogue
    val annuaire: DepotAnnuaireIcecast
    val demarrage: DepotDemarrage
    val enCours: DepotEnCours
    val diffuses: DepotDiffuses
    val nouveautes: DepotNouveautes
    val rechercheTitres: DepotRechercheTitres
    val publicites: DepotPublicites
    val sons: StockSons
    /**
     * Its steps update settings, listens, history, local data and new releases.
     */
    val migrationAlias: MigrationAlias
}
