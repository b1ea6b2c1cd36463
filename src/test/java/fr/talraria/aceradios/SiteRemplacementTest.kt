package fr.talraria.aceradios

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Le remplaçant du site répond sur https de confiance, comme l'app le lit. */
class SiteRemplacementTest {
    private val base = SiteRemplacement.base

    private fun ouvrir(chemin: String, vararg entetes: Pair<String, String>, corps: String? = null) =
        (URL(if (chemin.startsWith("https://")) chemin else base + chemin).openConnection() as HttpsURLConnection).apply {
            entetes.forEach { (k, v) -> setRequestProperty(k, v) }
            if (corps != null) {
                doOutput = true
                outputStream.use { it.write(corps.toByteArray()) }
            }
        }

    /**
     * Reads the whole body as one object; for an error status, `inputStream` throws, so use this
     * only on expected successes.
     */
    private fun json(c: HttpsURLConnection) = Json.parseToJsonElement(c.inputStream.reader().readText()).jsonObject

    @Test
    fun catalogueAvecEtag() {
        val premier = ouvrir("/api/v1/catalogue.php")
        assertTrue(json(premier)["stations"].toString().contains("\"flux\":\"$base/flux/"))
        // Sending back the first response's ETag in If-None-Match must produce 304 Not Modified.
        assertEquals(304, ouvrir("/api/v1/catalogue.php", "If-None-Match" to premier.getHeaderField("ETag")).responseCode)
    }

    @Test
    fun fluxPorteLeTitreEnCours() {
        // Rebuilds, from the titles API, the exact ICY `StreamTitle='artiste - titre';` string
        // that the stream should carry.
        fun enCours() = json(ouvrir("/api/v1/titres.php?id=cap-tempo"))["en_cours"]!!.jsonObject.let {
            "StreamTitle='${it["artiste"]!!.jsonPrimitive.content} - ${it["titre"]!!.jsonPrimitive.content}';"
        }
        val avant = enCours()
        val c = ouvrir("/flux/cap-tempo", "Icy-MetaData" to "1")
        val flux = c.inputStream
        // Skips the `icy-metaint` audio bytes, so the next byte is the length of the metadata
        // block.
        flux.readNBytes(c.getHeaderField("icy-metaint").toInt())
        // The length byte counts units of 16 bytes: a byte of 3 gives a 48-byte block, and its NUL
        // padding is trimmed.
        val bloc = String(flux.readNBytes(flux.read() * 16)).trimEnd('\u0000')
        // The song may change between the two reads: the block holds one of them.
        assertTrue(bloc, bloc in setOf(avant, enCours()))
    }

    @Test
    fun codeEnroleUneFoisPuisMoi() {
        val corps = """{"code":"${SiteRemplacement.code()}","nom":"Essai","plateforme":"android"}"""
        val jeton = json(ouvrir("/api/v1/enroler.php", corps = corps))["jeton"]!!.jsonPrimitive.content
        // Replaying the same code is refused with 401, because an enrolment code is used only
        // once.
        assertEquals(401, ouvrir("/api/v1/enroler.php", corps = corps).responseCode)
        // The token from the first enrolment opens `moi.php`, which returns the device name sent
        // at enrolment.
        assertEquals("Essai", json(ouvrir("/api/v1/moi.php", "Authorization" to "Bearer $jeton"))["nom"]!!.jsonPrimitive.content)
    }

    /** Les services extérieurs, à leurs adresses écrites dans l'app (fichier hosts de la JVM). */
    @Test
    fun apiDiffuseurEtMusicBrainzSousLeursNoms() {
        fun enCours() = json(ouvrir("/api/v1/titres.php?id=onde-publique"))["en_cours"]!!.jsonObject
            .let { "${it["artiste"]!!.jsonPrimitive.content} • ${it["titre"]!!.jsonPrimitive.content}" }
        val avant = enCours()
        val livemeta = json(ouvrir("https://api.radiofrance.fr/livemeta/live/7/transistor_musical_player"))
        val ligne = livemeta["now"]!!.jsonObject["secondLine"]!!.jsonPrimitive.content
        // The API tells what the replacement stream plays (the song may change between reads).
        assertTrue(ligne, ligne in setOf(avant, enCours()))
        val recherche = json(ouvrir("https://musicbrainz.org/ws/2/recording?query=artist:%22K%C3%A9li%22%20AND%20recording:Stroboscope&fmt=json"))
        // Takes the first `"id"` value in the recordings array by slicing the text rather than
        // parsing it.
        val mbid = recherche["recordings"].toString().substringAfter("\"id\":\"").substringBefore('"')
        assertTrue(ouvrir("https://musicbrainz.org/ws/2/recording/$mbid?inc=artist-rels+work-rels+isrcs&fmt=json")
            .inputStream.reader().readText().contains("DJ Sillon"))
    }

    /** Des empreintes apprises d'un morceau, puis une requête décalée dans le temps, reconnue. */
    @Test
    fun empreinteAppriseReconnue() {
        val corps = """{"code":"${SiteRemplacement.code()}","nom":"Base","plateforme":"android"}"""
        val jeton = "Authorization" to "Bearer " + json(ouvrir("/api/v1/enroler.php", corps = corps))["jeton"]!!.jsonPrimitive.content
        // 300 fixed hashes from a formula; Int overflow wraps, so the values are still the same on
        // every run.
        val hashes = List(300) { (it * 7919 + 13) * 104729 }
        // Each entry is 6 bytes: a big-endian 4-byte hash, then a 2-byte offset `i / 3 + d`, so
        // hashes 0, 1 and 2 share offset d.
        fun b64(d: Int, l: List<Int>) = java.util.Base64.getEncoder().encodeToString(
            java.nio.ByteBuffer.allocate(l.size * 6).apply { l.forEachIndexed { i, h -> putInt(h).putShort((i / 3 + d).toShort()) } }.array())
        val appris = ouvrir("/api/v1/empreintes.php", jeton, corps = """{"v":1,"algo":1,"artiste":"Trio Ardoise","titre":"Bleu de Loire","methode":"icy","position":30,"duree":20,"empreintes":"${b64(0, hashes)}"}""")
        assertEquals(201, appris.responseCode)
        // The query holds the 150 last hashes, at offsets counted from its own start.
        val requete = ouvrir("/api/v1/reconnaitre.php", jeton, corps = """{"v":1,"algo":1,"duree":10,"empreintes":"${b64(-50, hashes.drop(150))}"}""")
        assertEquals("Bleu de Loire", json(requete)["morceau"]!!.jsonObject["titre"]!!.jsonPrimitive.content)
        // Adding 1 to every hash gives fingerprints the server did not learn, so recognition
        // answers 404.
        assertEquals(404, ouvrir("/api/v1/reconnaitre.php", jeton, corps = """{"v":1,"algo":1,"duree":10,"empreintes":"${b64(0, hashes.map { it + 1 })}"}""").responseCode)
    }

    /** Le catalogue des émissions, puis le flux RSS d'une émission sous son nom public. */
    @Test
    fun emissionsEtFluxRss() {
        val emission = json(ouvrir("/api/v1/emissions.php"))["emissions"]!!.jsonArray.first().jsonObject
        val flux = emission["flux"]!!.jsonPrimitive.content
        assertTrue(flux, flux.startsWith("https://podcasts."))
        // The feed URL is a full https address, so `ouvrir` uses it as it is, through the hosts
        // file.
        val rss = ouvrir(flux).inputStream.reader().readText()
        assertTrue(rss.contains("<enclosure url=\"https://podcasts."))
    }
}
