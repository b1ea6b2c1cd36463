/*
 * Opens the local Room database the way the app does and checks its two DAOs on a separate thread.
 * The first test writes titles, checks the unique key on station and start time, reads them by
 * station, by page and grouped by song, then merges a renamed station. The second test stores
 * excerpts with their fingerprints, looks them up by hash, picks the oldest, and removes an
 * excerpt with its fingerprints.
 */
package fr.talraria.aceradios.donnees

import androidx.paging.PagingSource
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** La base locale ouverte comme l'application l'ouvre, lue par les requêtes de l'historique. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BaseLocaleTest {
    /** Room refuse le fil principal : la base est lue sur un fil à part, comme dans l'application. */
    private fun <T> horsFilPrincipal(bloc: suspend () -> T): T = Executors.newSingleThreadExecutor().let { e ->
        try { runBlocking { withContext(e.asCoroutineDispatcher()) { bloc() } } } finally { e.shutdown() }
    }

    /**
     * The key is « artiste|titre », split at its first '|' into artist and title.
     */
    private fun titre(station: String, cle: String, debut: Long) =
        TitreLocal(station = station, artiste = cle.substringBefore('|'), titre = cle.substringAfter('|'), cle = cle, debut = debut)

    @Test
    fun lesTitresEcritsSeRelisentParPageEtHistorique() = horsFilPrincipal {
        val base = BaseLocale.ouvrir(RuntimeEnvironment.getApplication())
        val dao = base.titres()
        // A successful insert returns the new row id, which is greater than zero.
        assertTrue(dao.ajouter(titre("fip", "abba|sos", 100)) > 0)
        // Même station, même début : ignoré par l'unicité.
        assertEquals(-1L, dao.ajouter(titre("fip", "abba|waterloo", 100)))
        // A second play of « abba|sos » at 200, and another station, « tsf », at 300.
        dao.ajouterTous(listOf(titre("fip", "abba|sos", 200), titre("tsf", "cure|lovesong", 300)))

        assertEquals(3, dao.nombre())
        // The two « fip » rows, newest first.
        assertEquals(listOf(200L, 100L), dao.station("fip", 10).map { it.debut })
        // Empty filters and the LIKE pattern « % » select every row, so the page holds all three,
        // newest first.
        val page = dao.page("", 0, "%", 0, listOf("")).load(PagingSource.LoadParams.Refresh(null, 10, false))
        assertEquals(listOf(300L, 200L, 100L), (page as PagingSource.LoadResult.Page).data.map { it.debut })
        val lignes = dao.pageEntendu(0, "", "%", 0, listOf(""), "PASSAGES", 10, 0)
        // Grouped by key: « abba|sos » was played at 100 and 200, so twice; « cure|lovesong »
        // once; sorted by number of plays.
        assertEquals(listOf("abba|sos" to 2, "cure|lovesong" to 1), lignes.map { it.cle to it.passages })
        assertEquals(2, dao.compteEntendu(0, "", "%", 0, listOf("")))

        // Renommer une station la fusionne sans doublon de passage.
        dao.migrerAlias(mapOf("tsf" to "fip"))
        // The « tsf » row moves to « fip »; its start time, 300, differs from the others, so « fip
        // » now holds three rows.
        assertEquals(3, dao.station("fip", 10).size)
        assertNull(dao.dernierDebut("tsf"))
        base.close()
    }

    @Test
    fun lesExtraitsGardentLeursEmpreintesEtPartentAvecElles() = horsFilPrincipal {
        val base = BaseLocale.ouvrir(RuntimeEnvironment.getApplication())
        val dao = base.empreintes()
        fun extrait(id: String, le: Long) = ExtraitLocal(id = id, artiste = "a", titre = "t", cle = "a|t", duree = 10, le = le)
        val vieux = dao.ajouterExtrait(extrait("x1", 1))
        val recent = dao.ajouterExtrait(extrait("x2", 2))
        // A second excerpt with id « x1 » is ignored and returns -1.
        assertEquals(-1L, dao.ajouterExtrait(extrait("x1", 3)))
        // Each fingerprint is a hash, an excerpt and an offset; hash 7 belongs to both excerpts.
        dao.ajouterEmpreintes(listOf(EmpreinteLocale(7, vieux, 0), EmpreinteLocale(9, vieux, 5), EmpreinteLocale(7, recent, 3)))

        // Hash 7 finds both excerpts at their offsets; hash 8 is unknown and adds nothing.
        assertEquals(setOf(vieux to 0, recent to 3), dao.lignes(listOf(7, 8)).map { it.extrait to it.decalage }.toSet())
        assertEquals(listOf(7, 9), dao.empreintesDe(vieux).map { it.hash })
        assertEquals(2, dao.nombrePour("a|t"))
        // The oldest excerpt by `le` is « x1 » (1, against 2).
        assertEquals(listOf(vieux), dao.plusAnciens(1))
        dao.retirerEmpreintes(listOf(vieux))
        dao.retirerExtraits(listOf(vieux))
        assertNull(dao.extrait(vieux))
        assertEquals(listOf("x2"), dao.extraits(10).map { it.id })
        // Only the recent excerpt's hash 7 is left; hash 9 went with « x1 ».
        assertEquals(listOf(recent), dao.lignes(listOf(7, 9)).map { it.extrait })
        base.close()
    }
}
