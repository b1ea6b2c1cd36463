/*
 * Drives ServiceEmissions under Robolectric with real Context-backed stores, while every path that
 * could reach a network answers 503. The only episode data is therefore what the test writes into
 * StockFlux. The test ends one episode and checks three things together: the listened mark kept by
 * DepotSuivis, the queue held by DepotFileEcoute, and the next episode that finDEpisode returns.
 * The service takes all its collaborators positionally, so their order in the constructor call
 * must match its signature.
 */
package fr.talraria.aceradios.emissions

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import fr.talraria.aceradios.coeur.emissions.CopieFlux
import fr.talraria.aceradios.coeur.emissions.EmissionsPerso
import fr.talraria.aceradios.coeur.emissions.Episode
import fr.talraria.aceradios.coeur.emissions.ModeSuivi
import fr.talraria.aceradios.donnees.Appareil
import fr.talraria.aceradios.donnees.Reglages
import fr.talraria.aceradios.reseau.ClientSite
import fr.talraria.aceradios.reseau.Reponse
import javax.crypto.KeyGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ServiceEmissionsTest {
    @get:Rule val dossier = TemporaryFolder()

    /**
     * Shared offline reader: any request gets a 503 with an empty body.
     */
    private val horsLigne: suspend (String) -> Reponse = { Reponse(503, "") }

    @Test
    fun laFinDUnEpisodeLeMarqueEcouteLeRetireDeLaFileEtLanceLaSuivante() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // StockFlux lives in a folder from the TemporaryFolder rule, so it is removed after the
        // test.
        val stock = StockFlux(dossier.newFolder())
        val suivis = DepotSuivis(ctx)
        val file = DepotFileEcoute(ctx)
        val reglages = ReglagesEmissionsLecture(ctx)
        // ClientSite needs an Appareil, which is given a lambda that generates a fresh AES key. No
        // request can succeed here anyway.
        val site = ClientSite(Reglages(ctx), Appareil(ctx) { KeyGenerator.getInstance("AES").generateKey() })
        // The trailing predicate returns false for every id, so every emission takes the
        // LecteurFlux route, and its request lambda also answers 503.
        val source = SourceAiguillee(
            LecteurFlux(stock, requete = { _, _, _ -> Reponse(503, "") }),
            SourceServeur(stock, lire = { _, _, _, _ -> Reponse(503, "") }),
        ) { false }
        val service = ServiceEmissions(
            DepotCatalogueEmissions(ctx, site), suivis, source, stock, DepotEmissionsPerso(ctx), reglages,
            AjoutEmissions(), AnalyseServeur({ "" }, horsLigne, { _, _ -> Reponse(503, "") }), CacheEpisodes(ctx, reglages),
            ProposerEmission(horsLigne, { false }, { false }, {}),
            SignalementEpisodes(ReglagesSignalement(), { false }, { _, _, _ -> Reponse(503, "") }, horsLigne, horsLigne,
                { _, _ -> }, {}, CoroutineScope(Dispatchers.Unconfined)),
            file, DepotContestations(), DepotPubsGardees(), DepotGroupes(ctx), StockDescriptions(dossier.newFolder()),
            DepotReportes(MagasinPreferences(ctx)),
        )
        // creer returns a nullable value, and !! fails the test right away if the feed URL is not
        // accepted.
        val emission = EmissionsPerso.creer("Essai", "https://exemple.fr/flux.xml", null)!!
        service.perso.ajouter(emission)
        val un = Episode("ep1", "Un", 1_000L, 600L, null, "https://exemple.fr/1.mp3")
        val deux = Episode("ep2", "Deux", 2_000L, 600L, null, "https://exemple.fr/2.mp3")
        // The stored copy lists deux before un. The queue order comes only from the ajouterALaFile
        // calls below, not from this list.
        stock.ecrire(emission.id, CopieFlux(gardes = listOf(deux, un)))
        suivis.suivre(emission.id, ModeSuivi.DERNIER)
        // Queued in the order un then deux, so ending un should hand over deux.
        service.ajouterALaFile(emission.id, un)
        service.ajouterALaFile(emission.id, deux)

        // Ends ep1 with the three trailing arguments null.
        val suite = service.finDEpisode(emission.id, "ep1", null, null, null)

        assertEquals("ep2", suite?.episode?.id)
        // The ended episode must now count as listened in the follow record created just above
        // with DERNIER.
        assertTrue(suivis.suivi(emission.id)!!.estEcoute(un))
        // Only ep2 remains, so the ended episode was taken out of the queue, not merely marked.
        assertEquals(listOf("ep2"), file.file.value.map { it.episode })
    }
}
