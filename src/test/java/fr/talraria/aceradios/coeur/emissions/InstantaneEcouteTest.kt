/*
 * Checks that `memeEtatQue` ignores a follow whose only change is its playback position, but
 * reports a follow marked finished as a change of state.
 */
package fr.talraria.aceradios.coeur.emissions

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InstantaneEcouteTest {
    @Test
    fun seuleUnePositionQuiBougeLaisseLEtatInchange() {
        val s = SuiviEmission("a", ModeSuivi.DERNIER, 0)
        val avant = InstantaneEcoute(listOf(s), emptyList(), emptyList(), null, emptyList())
        assertTrue(avant.memeEtatQue(avant.copy(suivis = listOf(s.enPosition("ep", 60_000, "cle", 600_000)))))
        assertFalse(avant.memeEtatQue(avant.copy(suivis = listOf(s.termine("ep")))))
    }
}
