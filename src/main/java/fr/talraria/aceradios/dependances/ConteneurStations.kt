/*
 * Builds the station dependencies the first time each one is read, using lazy delegates that get
 * the application through the holder. Several of them receive callbacks that reach back into other
 * dependencies through the app. Those targets are looked up only when a callback runs, not when
 * the depot is built. The alias migration keeps a fingerprint in private shared preferences and
 * hands it the per-store migration steps.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp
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
internal class ConteneurStations(private val p: Porteur) : DependancesStations {
    /**
     * A getter, not a stored field, so the holder's app is read again on every access instead of
     * being captured when the container is created.
     */
    private val app: RadiosApp get() = p.app

    override val catalogue: DepotCatalogue by lazy { DepotCatalogue(app, app.reglages, app.site) }
    override val annuaire: DepotAnnuaireIcecast by lazy<DepotAnnuaireIcecast> {
        // Copies the app into a local so the callbacks below keep this instance instead of going
        // back through the holder each time they run.
        val app = app
        DepotAnnuaireIcecast(app, app.site).apply {
            // Republishes the catalogue after every annuaire change; the catalogue is resolved
            // when the change happens, not when the annuaire is built.
            auChangement = { app.catalogue.republier() }
            // Recomputed on each call from favorites, recents and the last station; listOfNotNull
            // drops the last station when there is none or it has no id.
            suivies = { app.reglages.favoris.value + app.reglages.recentes.value + listOfNotNull(app.reglages.derniere.value?.id) }
        }
    }
    override val demarrage: DepotDemarrage by lazy {
        val app = app
        // The startup situation is computed whenever the depot invokes this lambda, not at
        // construction.
        DepotDemarrage(app) { situationDemarrage(app) }
    }
    override val enCours: DepotEnCours by lazy {
        val app = app
        // Each technique lookup forwards its three arguments to app.techniques, so that dependency
        // is created only on the first lookup.
        DepotEnCours(app.reglages, app.site) { st, a, t -> app.techniques.technique(st, a, t) }
    }
    override val diffuses: DepotDiffuses by lazy {
        val app = app
        DepotDiffuses(app, app.reglages, app.historique, app.site) { st, a, t -> app.techniques.technique(st, a, t) }
    }
    override val nouveautes: DepotNouveautes by lazy { DepotNouveautes(app, app.reglages, app.site) }
    override val rechercheTitres: DepotRechercheTitres by lazy { DepotRechercheTitres(app.reglages, app.historique, app.site) }
    override val publicites: DepotPublicites by lazy { DepotPublicites(app, app.site, app.appareil, app.reglages) }
    override val sons: StockSons by lazy { StockSons(app, app.reglages, app.site) }

    override val migrationAlias: MigrationAlias by lazy {
        val app = app
        // The preferences file "alias" stores only the fingerprint under the key "empreinte".
        val prefs = app.getSharedPreferences("alias", android.content.Context.MODE_PRIVATE)
        // Reading gives null when no fingerprint was ever written. Writing uses apply, which is
        // asynchronous. Only the settings step receives the second argument; every other step gets
        // just the alias argument.
        MigrationAlias(
            { prefs.getString("empreinte", null) },
            { prefs.edit().putString("empreinte", it).apply() },
            listOf(
                { a, m -> app.reglages.migrerAlias(a, m) },
                { a, _ -> app.ecoutes.migrerAlias(a) },
                { a, _ -> app.historique.migrerAlias(a) },
                { a, _ -> app.local.migrerAlias(a) },
                { a, _ -> app.nouveautes.migrerAlias(a) },
            ),
        )
    }
}
