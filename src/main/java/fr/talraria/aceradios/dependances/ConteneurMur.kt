/*
 * Builds the wall group's repositories and clients once each, on first access, through Kotlin lazy
 * delegates, and reaches everything else through the RadiosApp held by Porteur. The lambdas handed
 * to DepotMur, DepotFiches and DepotMorceaux look their targets up only when they run, so building
 * one repository does not build the ones it calls.
 */
package fr.talraria.aceradios.dependances

import fr.talraria.aceradios.RadiosApp
import fr.talraria.aceradios.donnees.DepotFiches
import fr.talraria.aceradios.donnees.DepotMorceaux
import fr.talraria.aceradios.donnees.DepotMur
import fr.talraria.aceradios.reseau.ClientMusicBrainz
import fr.talraria.aceradios.reseau.ClientTiers
import java.io.File

/**
 * Conteneur propre au groupe « le mur ».
 *
 * Les dépendances propres au mur sont instanciées à la première
 * utilisation seulement.
 */
class ConteneurMur(private val p: Porteur) : DependancesMur {

    /**
     * Read from p on every access rather than stored, so app is fetched when an initializer runs,
     * not when the container is built.
     */
    private val app: RadiosApp get() = p.app

    override val mur: DepotMur by lazy {
        DepotMur(
            site = app.site,
            noter = { logo -> app.jaquettes.noterSite(logo) },
        )
    }

    override val tiers: ClientTiers by lazy {
        // Unlike the lambda wiring below, this builds app.cacheHttp and app.musicBrainz as soon as
        // tiers is built.
        ClientTiers(app.cacheHttp, app.musicBrainz)
    }

    override val fiches: DepotFiches by lazy {
        // tiers, mur and morceaux are reached only inside lambdas, so building fiches builds none
        // of them; mbid is null whenever infos returns null.
        DepotFiches(
            dir = File(app.cacheDir, "mur/fiches"),
            tiers = { cle -> app.tiers.get(cle) },
            jaquette = { podcast -> app.mur.chemin(podcast) },
            mbid = { artiste, titre -> app.morceaux.infos(artiste, titre)?.mbid },
        )
    }

    override val morceaux: DepotMorceaux by lazy {
        DepotMorceaux(
            fichier = File(app.filesDir, "morceaux.json"),
            client = app.musicBrainz,
            envoyer = { artiste, ecoute, morceau -> app.site.envoyerMorceau(artiste, ecoute, morceau) },
            aEnrichir = { app.site.morceauxAEnrichir() },
        )
    }

    override val musicBrainz: ClientMusicBrainz by lazy { ClientMusicBrainz() }
}
