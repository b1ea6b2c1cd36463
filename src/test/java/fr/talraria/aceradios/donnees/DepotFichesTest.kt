/*
 * Checks that DepotFiches fetches a track's credits through a real ClientTiers, which has a disk
 * HTTP cache and a MusicBrainz client. It then checks that the depot serves the same block from
 * its own file once the network is gone. The tiers lambda reads the mutable horsLigne flag, so one
 * depot sees a live fetch first and RESEAU_ABSENT later. The cover lambda is always offline. The
 * first credits call must succeed before the flag flips, or the fiches folder has nothing to
 * reread.
 */
package fr.talraria.aceradios.donnees

import fr.talraria.aceradios.SiteRemplacement
import fr.talraria.aceradios.coeur.EtatBloc
import fr.talraria.aceradios.coeur.ReponseTiers
import fr.talraria.aceradios.reseau.CacheHttp
import fr.talraria.aceradios.reseau.ClientMusicBrainz
import fr.talraria.aceradios.reseau.ClientTiers
import java.net.URLEncoder
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class DepotFichesTest {

    @Test
    fun lesCreditsViennentDeMusicBrainzPuisDuFichierTantQuIlsSontFrais() = runBlocking {
        // Reading base forces the SiteRemplacement object to initialise before any client is
        // built.
        SiteRemplacement.base
        // A new temporary folder per run keeps both the HTTP cache and the fiches from carrying
        // over between runs.
        val dossier = Files.createTempDirectory("fiches").toFile()
        val client = ClientTiers(CacheHttp(dossier.resolve("http")), ClientMusicBrainz())
        var horsLigne = false
        // The mbid lambda runs a MusicBrainz recording search and keeps the first hit's id. It
        // throws if "recordings" is missing or empty, which fails the test.
        val fiches = DepotFiches(
            dir = dossier.resolve("fiches"),
            tiers = { if (horsLigne) ReponseTiers.RESEAU_ABSENT else client.get(it) },
            jaquette = { ReponseTiers.RESEAU_ABSENT },
            mbid = { a, t ->
                val q = URLEncoder.encode("artist:\"$a\" AND recording:\"$t\"", "UTF-8")
                val r = client.get("https://musicbrainz.org/ws/2/recording?query=$q&fmt=json")
                Json.parseToJsonElement(r.corps).jsonObject["recordings"]!!.jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
            },
        )

        val credits = fiches.credits("Maëlle K", "Néons", null)
        assertEquals(EtatBloc.OK, credits.etat)
        assertEquals(187, credits.recording?.dureeS)
        assertEquals(listOf("FRZ242400002"), credits.recording?.isrc)
        assertEquals(listOf("Néons"), credits.oeuvres.map { it.titre })

        // Hors ligne : le bloc frais est relu dans le fichier ; forcé, il dit que la source manque.
        horsLigne = true
        // Offline, the unforced call must return an object equal to the first one, so every field
        // comes back from the file.
        assertEquals(credits, fiches.credits("Maëlle K", "Néons", null))
        // The fourth argument true forces a refetch. With no network, it reports INDISPONIBLE
        // instead of falling back to the stored block.
        assertEquals(EtatBloc.INDISPONIBLE, fiches.credits("Maëlle K", "Néons", null, true).etat)
    }
}
