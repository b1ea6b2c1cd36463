/*
 * Checks that SourceAiguillee routes each emission by its last constructor argument, a predicate
 * on the id. Ids it accepts go to SourceServeur, and the rest go to LecteurFlux using their feed
 * URL. Both fakes record what they received in demandes and answer 503, so the test observes only
 * the routing.
 */
package fr.talraria.aceradios.emissions

import fr.talraria.aceradios.coeur.emissions.Emission
import fr.talraria.aceradios.coeur.emissions.LectureCatalogue
import fr.talraria.aceradios.coeur.emissions.ReglesEpisodes
import fr.talraria.aceradios.reseau.Reponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SourceAiguilleeTest {
    @get:Rule val dossier = TemporaryFolder()

    private fun emission(id: String) =
        Emission(id, id, null, "", "https://exemple.fr/$id.xml", null, LectureCatalogue.DERNIER, ReglesEpisodes())

    @Test
    fun lesEmissionsDuCataloguePassentParLeServeurLesAutresParLeurFlux() = runBlocking {
        val stock = StockFlux(dossier.root)
        val demandes = mutableListOf<String>()
        val local = LecteurFlux(stock, requete = { url, _, _ -> demandes += "flux $url"; Reponse(503, "") })
        val serveur = SourceServeur(stock, lire = { ids, _, _, _ -> demandes += "serveur $ids"; Reponse(503, "") })
        // The predicate is true only for "cat", so only that emission goes to the server.
        val source = SourceAiguillee(local, serveur) { it == "cat" }
        source.verifier(emission("cat"))
        source.verifier(emission("perso"))
        // Entries follow the order of the verifier calls. The server receives ids as a list, which
        // prints as [cat].
        assertEquals(listOf("serveur [cat]", "flux https://exemple.fr/perso.xml"), demandes)
    }
}
