/*
 * Tests Http and CacheHttp against an in-process HttpServer on the loopback interface. Each test
 * sets the reponse lambda to pick the status, body and headers. Every exchange is recorded in vus,
 * and a few request headers in entetesVus, indexed in call order. Plain http is allowed only for
 * the paths registered in FluxEnClair at setup. This is what lets an unlisted path, or a stopped
 * server, show a result code of 0 without any traffic.
 */
package fr.talraria.aceradios.reseau

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Http et CacheHttp contre un petit serveur local (son http:// est autorisé par FluxEnClair). */
class HttpTest {
    /**
     * Set in demarrer before each test and stopped in arreter.
     */
    private lateinit var serveur: HttpServer
    private val vus = mutableListOf<HttpExchange>()
    /**
     * One map per request, holding the four header names the tests check, with null where the
     * header was absent.
     */
    private val entetesVus = mutableListOf<Map<String, String?>>()
    /**
     * Status, body and headers to send. It can be reassigned mid-test, and the next request picks
     * up the new value.
     */
    private var reponse: (HttpExchange) -> Triple<Int, String, Map<String, String>> = { Triple(200, "{}", emptyMap()) }

    private fun url(chemin: String) = "http://127.0.0.1:${serveur.address.port}$chemin"

    @Before
    fun demarrer() {
        // Port 0 lets the system pick a free port, which url reads back from serveur.address.
        serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        serveur.createContext("/") { ex ->
            vus += ex
            entetesVus += listOf("Authorization", "If-None-Match", "User-Agent", "Content-Type")
                .associateWith { ex.requestHeaders.getFirst(it) }
            val (code, corps, entetes) = reponse(ex)
            entetes.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val octets = corps.toByteArray()
            // A length of -1 tells HttpServer there is no body. A 304 must carry none, and an
            // empty body is treated the same way.
            ex.sendResponseHeaders(code, if (code == 304 || octets.isEmpty()) -1 else octets.size.toLong())
            if (code != 304 && octets.isNotEmpty()) ex.responseBody.write(octets)
            ex.close()
        }
        serveur.start()
        // Registers the full URLs of these five paths as allowed plain-http feeds, so a path such
        // as /non-autorise is refused.
        FluxEnClair.definir(listOf("/a", "/b", "/gros", "/fichier", "/post").map(::url))
    }

    @After
    fun arreter() {
        // runCatching because a test may already have stopped the server.
        runCatching { serveur.stop(0) }
        // Clears the allow-list so it does not leak into other tests.
        FluxEnClair.definir(emptyList())
    }

    @Test
    fun getEnvoieJetonEtEtagEtLitLaReponse() = runBlocking {
        // A 429 still yields its body, ETag and Retry-After, with Retry-After parsed as 120
        // seconds.
        reponse = { Triple(429, "lent", mapOf("ETag" to "\"v2\"", "Retry-After" to "120")) }
        val r = Http.get(url("/a"), etag = "\"v1\"", jeton = "j1")
        assertEquals(429, r.code)
        assertEquals("lent", r.corps)
        assertEquals("\"v2\"", r.etag)
        assertEquals(120L, r.retryAfter)
        assertEquals("Bearer j1", entetesVus[0]["Authorization"])
        assertEquals("\"v1\"", entetesVus[0]["If-None-Match"])
        assertEquals(Http.USER_AGENT, entetesVus[0]["User-Agent"])

        reponse = { Triple(200, "ok", emptyMap()) }
        val p = Http.postJson(url("/post"), "{\"x\":1}")
        assertTrue(p.ok)
        // The second request is at index 1. postJson was given no token, so no Authorization
        // header is sent.
        assertNull(entetesVus[1]["Authorization"])
        assertTrue(entetesVus[1]["Content-Type"]!!.startsWith("application/json"))
    }

    @Test
    fun leClairNonAutoriseEtLeServeurAbsentDonnentZero() = runBlocking {
        // An unlisted path returns code 0 before any request, as shown by vus being empty.
        assertEquals(0, Http.get(url("/non-autorise")).code)
        assertTrue(vus.isEmpty())
        val adresse = url("/a")
        serveur.stop(0)
        // After the server stops, the failed connection also yields code 0 instead of throwing.
        assertEquals(0, Http.get(adresse).code)
    }

    @Test
    fun getTiersPlafonneLeCorpsEtCaptureLesEntetes() = runBlocking {
        // The server sends 2000 bytes and two headers.
        reponse = { Triple(200, "x".repeat(2000), mapOf("Last-Modified" to "hier", "ETag" to "e")) }
        val r = Http.getTiers(url("/b"), mapOf("Accept" to "text/html"), listOf("Last-Modified"), 4000)
        assertEquals(200, r.code)
        // Only the header names passed in the list are captured, so ETag is dropped.
        assertEquals(mapOf("Last-Modified" to "hier"), r.entetes)
        // The same 2000-byte body over a 1000-byte limit gives code 0.
        assertEquals(0, Http.getTiers(url("/gros"), emptyMap(), null, 1000).code)
    }

    @Test
    fun telechargerRefuseAuDelaDuPlafond() = runBlocking {
        reponse = { Triple(200, "y".repeat(5000), emptyMap()) }
        val dossier = Files.createTempDirectory("http").toFile()
        val cible = File(dossier, "f.bin")
        var dernier = 0L
        // The 5000-byte body fits under the 10000 limit. The progress callback's last received
        // count equals the file length.
        assertTrue(Http.telecharger(url("/fichier"), cible, 10_000) { recu, _ -> dernier = recu })
        assertEquals(5000L, cible.length())
        assertEquals(5000L, dernier)
        cible.delete()
        // Under a 1000 limit the download fails, and no partial file is left at the target.
        assertFalse(Http.telecharger(url("/fichier"), cible, 1000))
        assertFalse(cible.exists())
    }

    @Test
    fun leCacheDuSiteSertFraisRevalideParEtagEtResertPerimeSiLeSiteTombe() = runBlocking {
        val cache = CacheHttp(Files.createTempDirectory("cache").toFile())
        // max-age=0 makes the stored copy stale immediately, so only a caller-supplied minimum
        // freshness can keep it.
        reponse = { Triple(200, "v1", mapOf("ETag" to "\"e1\"", "Cache-Control" to "max-age=0")) }
        val lire: suspend (String?) -> Reponse = { etag -> Http.get(url("/a"), etag = etag) }

        assertEquals("v1", cache.get(url("/a"), lire = lire).corps)
        // Frais au moins 60 s : servi sans appel.
        val frais = cache.get(url("/a"), fraicheMinS = 60, lire = lire)
        assertTrue(frais.depuisCache)
        assertEquals(1, vus.size)

        // Périmé : revalidé avec l'ETag gardé ; 304 rend la copie gardée.
        reponse = { Triple(304, "", emptyMap()) }
        val revalide = cache.get(url("/a"), lire = lire)
        // The stale copy is revalidated with its kept ETag. The 304 then returns the stored body,
        // marked inchangee.
        assertEquals("\"e1\"", entetesVus[1]["If-None-Match"])
        assertEquals("v1", revalide.corps)
        assertTrue(revalide.inchangee)

        // Site injoignable : la copie périmée sert encore, sauf pour un titre en cours.
        reponse = { Triple(503, "", emptyMap()) }
        // A 503 from the site falls back to the stale copy.
        assertEquals("v1", cache.get(url("/a"), lire = lire).corps)
        // With titreEnCours = true the stale copy is not used, and the 503 passes through.
        assertEquals(503, cache.get(url("/a"), titreEnCours = true, lire = lire).code)
    }

    @Test
    fun leCacheTiersGardeLesCodesAcceptablesPendantSaDuree() = runBlocking {
        val dossier = Files.createTempDirectory("tiers").toFile()
        reponse = { Triple(404, "absent", emptyMap()) }
        val lire: suspend (String) -> Reponse = { ua -> Http.get(url("/b"), ua = ua) }
        // 3600 is the lifetime. The set lists the codes that may be cached, so this 404 is written
        // to disk.
        assertEquals(404, CacheHttp(dossier).get(url("/b"), 3600, setOf(404), lire).code)
        // Relu depuis le disque par un autre cache, sans appel.
        val r = CacheHttp(dossier).get(url("/b"), 3600, setOf(404), lire)
        assertEquals(404, r.code)
        assertTrue(r.depuisCache)
        assertEquals(1, vus.size)
        // Sans 404 acceptable, rien n'est gardé.
        CacheHttp(dossier).get(url("/a"), 3600, emptySet()) { Http.get(url("/a")) }
        reponse = { Triple(200, "la", emptyMap()) }
        assertEquals(200, CacheHttp(dossier).get(url("/a"), 3600, emptySet()) { Http.get(url("/a")) }.code)
    }
}
